package se.bralelio.ppl_appen;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's client of its server (the address is R.string.server_url): HTTP with JSON. Every
 * call blocks, so the app makes them off the UI thread; what they show goes through
 * runOnUiThread.
 */
class Https {
	private final MainActivity mPplApp;
	/** Session token of the logged in account, null when logged out */
	private volatile String mToken = null;

	Https(MainActivity app) {
		mPplApp = app;
	}

	/** HTTP status (0 when the server could not be reached) and JSON body of an answer */
	private static class Reply {
		int status = 0;
		JSONObject json = new JSONObject();

		boolean ok() {
			return status / 100 == 2;
		}
	}

	/**
	 * Sends a request. With a file, a successful answer's body is saved there instead of read as
	 * JSON.
	 */
	private Reply request(String method, String path, String body, File file) {
		Reply reply = new Reply();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(mPplApp.getString(R.string.server_url) + path).openConnection();
			c.setRequestMethod(method);
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			if (mToken != null)
				c.setRequestProperty("Authorization", "Bearer " + mToken);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = c.getResponseCode();
			try (InputStream in = status / 100 == 2 ? c.getInputStream() : c.getErrorStream()) {
				if (file != null && status / 100 == 2) {
					try (OutputStream out = new FileOutputStream(file)) {
						copy(in, out);
					}
				} else if (in != null) {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					copy(in, text);
					reply.json = new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
				}
			}
			reply.status = status;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reply;
	}

	private Reply post(String path, String json) {
		return request("POST", path, json, null);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
	}

	private void showError(Reply reply) {
		String msg = reply.status == 0 ? mPplApp.getString(R.string.error_server) : reply.json.optString("error", String.valueOf(reply.status));
		mPplApp.runOnUiThread(() -> mPplApp.showError(msg));
	}

	private String credentials() {
		return "\"email\":" + JSONObject.quote(mPplApp.getSetting("user")) + ",\"password\":" + JSONObject.quote(mPplApp.getSetting("pass"));
	}

	/**
	 * Run at every start: stores the run time, welcomes a first start, logs in a stored user and
	 * checks for new content.
	 */
	void startup() {
		boolean first = mPplApp.getSettings("lastRunTime") == 0;
		mPplApp.storeSetting("lastRunTime", (int) (System.currentTimeMillis() / 1000));
		if (first)
			mPplApp.runOnUiThread(mPplApp::showWelcome);
		if (mPplApp.getSetting("user").length() > 0)
			login();
		checkVersion();
	}

	/**
	 * Stores the server's languages and newest release, and offers the update when it is newer
	 * or the chosen language's content is missing.
	 */
	void checkVersion() {
		Reply reply = request("GET", "/api/v1/release", null, null);
		if (!reply.ok()) {
			showError(reply);
			return;
		}
		JSONArray languages = reply.json.optJSONArray("languages");
		StringBuilder list = new StringBuilder();
		for (int i = 0; languages != null && i < languages.length(); i++)
			list.append(i > 0 ? "," : "").append(languages.optString(i));
		mPplApp.storeSetting("languages", list.toString());
		int release = reply.json.optInt("release");
		mPplApp.storeSetting("newrel", release);

		File content = new File(mPplApp.getFilesDir(), releaseFile(true));
		if (release > mPplApp.getSettings("currentRelease") || !content.isFile())
			mPplApp.runOnUiThread(mPplApp::doReleaseUpdate);
	}

	private String releaseFile(boolean db) {
		return "flt-" + mPplApp.getSetting("chosenLanguage") + (db ? ".sqlite" : ".zip");
	}

	/**
	 * Downloads the chosen language's question database (db) or its pictures (zip).
	 */
	void downloadRelease(boolean db) {
		String name = releaseFile(db);
		Reply reply = request("GET", "/api/v1/release/files/" + name, null, new File(mPplApp.getFilesDir(), name));
		if (!reply.ok())
			showError(reply);
	}

	/**
	 * @return true when the downloaded file differs from the checksum that the server publishes
	 */
	boolean compareChecksum(boolean db, String file) {
		Reply reply = request("GET", "/api/v1/release/checksums/" + file, null, null);
		if (!reply.ok())
			return true;
		try (InputStream in = new FileInputStream(new File(mPplApp.getFilesDir(), file))) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				digest.update(buffer, 0, n);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b));
			return !hex.toString().equals(reply.json.optString("sha256"));
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * Unpacks the chosen language's pictures and guide into content-&lt;lang&gt;/.
	 */
	void unzip() {
		File dir = new File(mPplApp.getFilesDir(), "content-" + mPplApp.getSetting("chosenLanguage"));
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(mPplApp.getFilesDir(), releaseFile(false))))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream o = new FileOutputStream(out)) {
					copy(zip, o);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs in the stored user from this device and takes the account's groups, licence and flags.
	 */
	void login() {
		String device = mPplApp.getSetting("device");
		if (device.length() == 0) {
			device = UUID.randomUUID().toString();
			mPplApp.storeSetting("device", device);
		}
		Reply reply = post("/api/v1/auth/login", "{" + credentials() + ",\"device\":" + JSONObject.quote(device) + "}");
		if (reply.status == 409) {
			mPplApp.runOnUiThread(() -> mPplApp.loginReset(reply.json.optBoolean("reset")));
			return;
		} else if (!reply.ok()) {
			showError(reply);
			return;
		}
		mToken = reply.json.optString("token");
		String expire = reply.json.optString("expire", "null");
		JSONArray flags = reply.json.optJSONArray("flags");
		int revision = reply.json.optInt("flagrevision");
		mPplApp.runOnUiThread(() -> {
			mPplApp.setLoggedIn(true);
			mPplApp.storeSetting("groups", reply.json.optString("groups"));
			if (expire.length() == 19) {
				mPplApp.storeSetting("realExpire", expire);
				mPplApp.storeSetting("expire", expire.substring(0, 10));
			}
			if (flags != null && revision != mPplApp.mRevision) {
				HashSet<Integer> account = new HashSet<>();
				for (int i = 0; i < flags.length(); i++)
					account.add(flags.optInt(i));
				for (String qid : mPplApp.getFlaggedList().split(","))
					if (qid.length() > 0 && !account.contains(Integer.valueOf(qid)))
						mPplApp.removeFlag(Integer.parseInt(qid), false);
				for (int qid : account)
					mPplApp.flag(qid, false);
				mPplApp.storeSetting("flagrevision", revision);
				mPplApp.mRevision = revision;
			}
			mPplApp.updateNavigation();
			mPplApp.updateMenu();
		});
	}

	void logout() {
		if (mToken != null)
			post("/api/v1/auth/logout", "{}");
		mToken = null;
		mPplApp.runOnUiThread(() -> {
			mPplApp.setLoggedIn(false);
			mPplApp.storeSetting("user", "");
			mPplApp.storeSetting("pass", "");
			mPplApp.storeSetting("groups", "");
			mPplApp.updateNavigation();
			mPplApp.updateMenu();
		});
	}

	/**
	 * Frees the stored user's devices, so that this one can log in.
	 */
	void resetDevices() {
		Reply reply = post("/api/v1/auth/reset-devices", "{" + credentials() + "}");
		if (!reply.ok())
			showError(reply);
	}

	/**
	 * Creates an account and logs it in.
	 */
	void registerAccount(String user, String pass, String name) {
		Reply reply = post("/api/v1/auth/register", "{\"email\":" + JSONObject.quote(user) + ",\"password\":" + JSONObject.quote(pass) + ",\"name\":" + JSONObject.quote(name) + "}");
		if (!reply.ok()) {
			showError(reply);
			return;
		}
		mPplApp.runOnUiThread(() -> {
			mPplApp.storeSetting("user", user);
			mPplApp.storeSetting("pass", pass);
			new Thread(this::login).start();
		});
	}

	/**
	 * Posts JSON to the server; a refusal is shown.
	 *
	 * @return true when the server accepted it
	 */
	boolean postRequest(String path, String json) {
		Reply reply = post(path, json);
		if (!reply.ok())
			showError(reply);
		return reply.ok();
	}

	void updateLicense(String expiry) {
		postRequest("/api/v1/license", "{\"expire\":" + JSONObject.quote(expiry) + "}");
	}

	/**
	 * Sends a flag of the logged in account and keeps the flag revision in step.
	 */
	void sendFlaggedQuestion(int qid, boolean flagged) {
		if (mToken == null)
			return;
		Reply reply = post("/api/v1/flags", "{\"question\":" + qid + ",\"flagged\":" + flagged + "}");
		if (!reply.ok()) {
			showError(reply);
			return;
		}
		int revision = reply.json.optInt("revision");
		mPplApp.storeSetting("flagrevision", revision);
		mPplApp.mRevision = revision;
	}

	void sendFeedback(String text, int questionId) {
		postRequest("/api/v1/feedback", "{\"text\":" + JSONObject.quote(text) + ",\"question\":" + questionId + "}");
	}
}
