/*
 * Runs the app's main screen. It swaps a menu fragment and a question fragment in one container,
 * keeps a set of flagged question ids, sells licence periods through the Play Billing client, and
 * moves a stored expiry timestamp forward when a purchase is consumed. The activity's preferences
 * are the shared state. storeSetting writes the expiry strings together with a SHA-1 hash over the
 * value, the write time and mKey. getSetting returns an empty string when that hash no longer
 * matches. onCreate must set up mSettings and onResume must build billingClient before the
 * purchase, licence and settings paths run. Network calls go to mHttp on new threads, and dialogs
 * drive the account, language, update and quiz choices.
 */
package se.bralelio.ppl_appen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The main activity ties together navigation, in-app purchases, licence
 * expiry handling and the stored settings of the application.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Built with this activity. Every call on it from this class runs on a newly started thread,
     * never on the UI thread.
     */
    private final Https mHttp = new Https(this);
    /**
     * Assigned in onCreate from getPreferences(MODE_PRIVATE), so the data belongs to this
     * activity. getSetting and getSettings read it without a null check, so onCreate must run
     * before them.
     */
    private SharedPreferences mSettings;

    /**
     * Question type codes passed to QuestionDB.getNumberOfQuestions and
     * QuestionFragment.newInstance. The quiz dialogs in onOptionsItemSelected offer only the types
     * that still have questions.
     */
    public static final int QT_ALL = 1, QT_UNANSWERED = 2, QT_INCORRECT = 3;
    /**
     * Salt appended after the value and its timestamp before hashing the expiry settings. Changing
     * it makes every stored hash mismatch, so getSetting would hide realExpire and GPexpire until
     * they are written again.
     */
    private final String mKey = "HASH_SALT_PLACEHOLDER";
    /**
     * Product ids filled in onCreate. handlePurchase reads index 0, 1 and 2 as one, three and
     * twelve months, and menuLicense sends the whole list to querySkuDetailsAsync.
     */
    private final ArrayList<String> mIap = new ArrayList<>();
    /**
     * Filled by menuLicense in the order the store returns details. handlePurchase reads it by the
     * index of the matched product id in mIap, so the two lists are expected to line up.
     */
    private final ArrayList<Price> mPrices = new ArrayList<>();
    /**
     * Ids of flagged questions. storeFlag writes them after each change as a comma-joined string
     * under "flags", and onCreate reads them back through restoreFlags.
     */
    private final HashSet<Integer> mFlagged = new HashSet<>();
    /**
     * mUpdateInProgress stops doReleaseUpdate from starting a second update, and releaseUpdate
     * clears it when done. mStoreIsConnected is set by the billing setup callback and cleared on
     * disconnect.
     */
    private boolean mUpdateInProgress = false, mLoggedIn = false, mStoreIsConnected = false;
    private final Activity mActivity = this;
    /**
     * Set after a menu action such as the quiz chooser opens. While set and no question is
     * running, Back or Home returns to the menu instead of leaving the activity.
     */
    public Boolean mActionStatus = false;
    /**
     * True while a quiz is running. setFragment clears it whenever a MenuFragment is shown, and
     * onCreateOptionsMenu hides the menu while it is true.
     */
    public Boolean mInQuestion = false;
    /**
     * Keeps two language dialogs from opening at once. The dialog's dismiss listener resets it.
     */
    private Boolean mLangChoosing = false;
    /**
     * Loaded from the "flagrevision" int setting in onCreate and again in restoreFlags.
     */
    public int mRevision = 0;
    private boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Only this flag decides which branch menuAccount shows and whether handlePurchase sends the
     * new expiry to the server.
     */
    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    /**
     * A store price in whole currency units, converted from the micro-units that SkuDetails
     * reports.
     */
    private static class Price {
        private final String mCurrency;
        private final double mPrice;

        Price(Long price, String currency) {
            mCurrency = currency;
            // Divides micros by one million as a double, so 49000000 becomes 49.0.
            mPrice = (price / 1000000.0);
        }

        String getCurrency() {
            return mCurrency;
        }

        String getPrice() {
            // Width 9 pads on the left and the default locale picks the decimal mark: 49.0 becomes
            // "    49.00" or "    49,00". handlePurchase puts this string, spaces included, into
            // the "amount" JSON field.
            return String.format(Locale.getDefault(), "%9.2f", mPrice);
        }
    }

    /**
     * The billing client calls this after launchBillingFlow. When the store is not connected, it
     * only reconnects, and the setup callback in startBilling then queries and handles the owned
     * purchases.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
        Log.w("Billing", "PurchaseUpdatedListener starting");
        if (!mStoreIsConnected) {
            startBilling();
            Log.w("Billing", "Store was not connected!");
            return;
        }
        // A cancelled flow, an error code or a null list ends here with a toast, and nothing is
        // consumed.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Toast.makeText(mActivity, getString(R.string.error_purchase) + " (purchaseupdate) " + result.getDebugMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        Log.w("Billing", "PurchaseUpdate for " + purchases.size() + " purchases.");
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    };
    private BillingClient billingClient = null;
    /**
     * Only purchases in the PURCHASED state are consumed, so a pending purchase does nothing until
     * a later query or update reports it as bought. The licence extension runs only in the consume
     * callback, after the store confirms the consume.
     */
    void handlePurchase(Purchase purchase) {
        Log.w("Billing", "handlePurchase starting");
        // Runs once the consume call finishes. On any code other than OK it shows a toast and
        // stores nothing.
        ConsumeResponseListener listener = (result, purchaseToken) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Toast.makeText(mActivity, getString(R.string.error_purchase) + " (handlepurchase) " + result.getDebugMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            // The new expiry starts at now. Each branch below may move this base before the
            // purchased period is added.
            Calendar expire = Calendar.getInstance();
            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Seconds since the epoch, as an int; 0 when the setting was never stored.
            int lastDate = getSettings("lastRunTime");
            Calendar cDate = Calendar.getInstance();

            // 19 is the length of a full "yyyy-MM-dd HH:mm:ss" value. getSetting returns "" when
            // the hash check fails, so a tampered or missing value skips this block and the period
            // counts from now.
            if (getSetting("realExpire").length() == 19) {
                // realExpire found in settings
                try {
                    Date d = format.parse(getSetting("realExpire"));
                    expire.setTime(Objects.requireNonNull(d));
                    // A stored expiry in the past would give away less time than paid for, so the
                    // base moves up to now.
                    if (expire.getTimeInMillis() < cDate.getTimeInMillis()) {
                        // A stored expiry date in the past is extended from now instead
                        expire.setTime(cDate.getTime());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Converts seconds to milliseconds and adds seven days (604800000 ms). With lastDate
            // 1000000, the threshold is 1604800000 ms. When now is later than that, the base
            // becomes the last run time, replacing any stored expiry chosen above.
            if (lastDate > 0 && cDate.getTimeInMillis() > ((long) lastDate * 1000 + 7 * 86400000L)) {
                // More than a week since the last run time: extend from the last run time
                expire.setTimeInMillis((long) lastDate * 1000);
            }

            // A one-element list holding the bought id, so each contains check below is an
            // equality test against one product.
            List<String> sku = new ArrayList<>();
            sku.add(0, purchase.getSku());
            int period, chosen;

            // The position in mIap picks the period in days sent to the server, the calendar step
            // added to the base, and the index into mPrices.
            if (sku.contains(mIap.get(0)) ) {
                period = 30;
                expire.add(Calendar.MONTH, 1);
                chosen = 0;
            } else if (sku.contains(mIap.get(1)) ) {
                period = 90;
                expire.add(Calendar.MONTH, 3);
                chosen = 1;
            } else if (sku.contains(mIap.get(2)) ) {
                period = 365;
                expire.add(Calendar.YEAR, 1);
                chosen = 2;
            } else {
                // The purchase was already consumed when this callback runs, and for an unknown id
                // no expiry is stored.
                Toast.makeText(mActivity, sku + " not found.", Toast.LENGTH_LONG).show();
                return;
            }

            // Formatted with the same pattern that getSetting and checkExpired parse, so the
            // stored value is 19 characters long.
            String newExpiry = format.format(expire.getTime()); // Got new expire date!

            // Built by concatenation. Only the locale setting and the ids are inserted unquoted as
            // strings. The amount and currency come from the Price captured by menuLicense.
            String msg = "{\"action\":\"purchase\",\"receipt\":\"" + purchase.getOrderId() + "\",\"product_id\":\"" + sku.get(0) + "\",\"store\":\"play\",\"period\":" + period + ",\"amount\":\"" + mPrices.get(chosen).getPrice() + "\",\"currency\":\"" + mPrices.get(chosen).getCurrency() + "\",\"locale\":\"" + getSetting("chosenLanguage") + "\"}";
            Runnable postPurchase = () -> mHttp.postRequest("/api/v1/purchaselogs/purchase", msg);
            Log.w("Billing", "Purchase successful: " + msg);

            // The purchase log is posted on its own thread, so network work stays off the UI
            // thread that runs this callback.
            new Thread(postPurchase).start();

            // Each of the first two calls writes a fresh hash and timestamp, under "hash"/"ts" and
            // "GPhash"/"GPts". "expire" keeps only the first 10 characters, the yyyy-MM-dd date.
            storeSetting("realExpire", newExpiry);
            storeSetting("GPexpire", newExpiry);
            storeSetting("expire", newExpiry.substring(0, 10));

            // Refreshes the drawer so it shows the new expiry right away.
            updateNavigation();
            // The licence is sent to the server only for a logged-in user. Otherwise it exists
            // only in local settings.
            if (isLoggedIn()) {
                Runnable postLicense  = () -> mHttp.updateLicense(newExpiry);
                new Thread(postLicense).start();
            }
        };
        // Consuming makes the same product buyable again, which lets a user stack periods.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    /**
     * Connects to the store. On success it asks for owned in-app purchases and passes each to
     * handlePurchase, so purchases completed while the activity was paused are applied on the next
     * resume.
     */
    void startBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    mStoreIsConnected = true;
                    // A synchronous query of the client's cached purchases, run inside the setup
                    // callback.
                    Purchase.PurchasesResult pResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (pResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Log.w("Billing", "Query purchases starting");
                        List<Purchase> purchases = pResult.getPurchasesList();
                        Log.w("Billing", "Found " + (purchases == null ? "null" : purchases.size()) + " purchases.");
                        // requireNonNull throws when the list is null, which the log line above
                        // reports first.
                        for (Purchase purchase : Objects.requireNonNull(purchases))
                            handlePurchase(purchase);
                    }
                }
            }
            // The flag lets purchasesUpdatedListener know it must reconnect before handling
            // purchases.
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to Google Play by calling the startConnection() method.
                mStoreIsConnected = false;
            }
        });
    }

    /**
     * The client is built once per activity instance and reconnected on every resume. menuLicense
     * and handlePurchase use billingClient, so they depend on this having run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (billingClient == null)
            billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        startBilling();
    }

    /**
     * mSettings is assigned first because restoreFlags, getSetting and getSettings read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettings = getPreferences(MODE_PRIVATE);
        setContentView(R.layout.activity_main);

        // Skipped when empty, because "".split(",") yields one empty string and
        // Integer.valueOf("") throws NumberFormatException.
        if (getSetting("flags").length() > 0)
            restoreFlags();
        mRevision = getSettings("flagrevision");

        // Cleared first so a recreated activity does not append the three ids twice.
        mIap.clear();
        mIap.add("1000q.1month");
        mIap.add("1000q.3months");
        mIap.add("1000q.12months");

        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (navigationDrawerFragment != null)
            navigationDrawerFragment.setUp(R.id.navigation_drawer, findViewById(R.id.drawer_layout));

        // Seconds since the epoch, truncated to int to match the stored "lastRunTime".
        int nowTime = (int) (Calendar.getInstance().getTime().getTime() / 1000);
        if (getSettings("lastRunTime") > 0) {
            int lastRunTime = getSettings("lastRunTime");
            // A stored run time more than an hour ahead of now forces expiry to today. For
            // example, a stored run time of 10000 against a now of 6000 passes, because 10000 >
            // 9600. getSetting applies the same test to realExpire.
            if (lastRunTime > nowTime + 3600)
                expire();
        }

        // Shown at each start until accepted. The read button only opens the page and stores
        // nothing, so the dialog appears again next launch.
        if (! getSetting("GDPR").equals("true")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setPositiveButton(R.string.gdpr_accept, (dialogInterface, i) -> storeSetting("GDPR", "true"));
            alert.setNegativeButton(R.string.gdpr_read, (dialogInterface, i) -> {
                String url = getString(R.string.gdpr_url);
                Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(j);
            });
            alert.setTitle(R.string.gdpr_title);
            alert.setMessage(R.string.gdpr_body);
            AlertDialog gdpr = alert.create();
            gdpr.show();
        }

        // setFragment gives the tag "question" only to QuestionFragment. After a recreation the
        // existing fragment is put back through setFragment, which also hands it this activity.
        // Otherwise a fresh menu is shown and mHttp.startup runs on a new thread.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("question");
        if (fragment == null) {
            setFragment(new MenuFragment(), 0, 0);
            new Thread(mHttp::startup).start();
        } else {
            setFragment(fragment, 0, 0);
        }
    }

    /**
     * Flags are saved before teardown. endConnection releases the billing connection that onResume
     * opened.
     */
    @Override
    public void onDestroy() {
        storeFlag();
        super.onDestroy();
        billingClient.endConnection();
    }

    public boolean isFlagged(int qid) {
        return mFlagged.contains(qid);
    }

    public int getFlagCount() {
        return mFlagged.size();
    }

    /**
     * A HashSet ignores a duplicate add, but the flag is still stored and, when bSend is true,
     * sent again.
     */
    public void flag(final int qid, boolean bSend) {
        mFlagged.add(qid);
        storeFlag();
        if (bSend) {
            Runnable r = () -> mHttp.sendFlaggedQuestion(qid, true);
            new Thread(r).start();
        }
    }

    /**
     * Removing an id that is not flagged still stores the set and, when bSend is true, notifies
     * the server.
     */
    public void removeFlag(final int qid, boolean bSend) {
        mFlagged.remove(qid);
        storeFlag();
        if (bSend) {
            Runnable r = () -> mHttp.sendFlaggedQuestion(qid, false);
            new Thread(r).start();
        }
    }

    private void storeFlag() {
        storeSetting("flags", getFlaggedList());
    }

    /**
     * The order follows HashSet iteration, not sorted order. The set {3, 7} may give "3,7" or
     * "7,3". An empty set gives "".
     */
    public String getFlaggedList() {
        String[] t = new String[mFlagged.size()];
        int i=0;
        for (Integer s: mFlagged)
            t[i++] = String.valueOf(s);
        return joiner(t);
    }

    /**
     * Puts a comma before each element after the first. An empty array gives "".
     */
    private String joiner(String[] t) {
        StringBuilder s = new StringBuilder();
        for(String str: t) {
            if(s.length()>0)
                s.append(",");
            s.append(str);
        }
        return s.toString();
    }

    /**
     * Each comma-separated piece must parse as an int. Any other text throws
     * NumberFormatException, which onCreate does not catch.
     */
    private void restoreFlags() {
        String[] t = getSetting("flags").split(",");
        mFlagged.clear();
        for(String s: t)
            mFlagged.add(Integer.valueOf(s));
        mRevision = getSettings("flagrevision");
    }

    /**
     * An informational dialog whose single button only dismisses it.
     */
    public void showWelcome() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.start_free);
        alert.setPositiveButton(R.string.dlg_ok, (dialogInterface, i) -> dialogInterface.dismiss());
        alert.create().show();
    }

    /**
     * The drawer is refreshed only when the fragment found is exactly NavigationDrawerFragment,
     * not a subclass.
     */
    public void updateNavigation() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (f == null)
            return;
        if (f.getClass()== NavigationDrawerFragment.class) {
            NavigationDrawerFragment nav = (NavigationDrawerFragment) f;
            nav.updateView();
        }
    }

    /**
     * The OK button logs out on a background thread. When offerReset is true, an extra button runs
     * resetDevices and then login in that order on one thread, so login starts after the reset
     * call returns.
     */
    public void loginReset(boolean offerReset) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dlg_login_error);
        alert.setPositiveButton(R.string.dlg_ok, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            Runnable r = mHttp::logout;
            new Thread(r).start();
        });
        if (offerReset) {
            alert.setMessage(R.string.dlg_reset);
            alert.setNeutralButton(R.string.dlg_force, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                Runnable r = () -> {
                    mHttp.resetDevices();
                    mHttp.login();
                };
                new Thread(r).start();
            });
        } else {
            alert.setMessage(R.string.dlg_no_reset);
        }
        alert.create().show();
    }

    /**
     * Back or Home during a quiz. From the result view it returns to the menu. When all questions
     * are answered it shows the result. Otherwise it asks first, and the No button leaves the quiz
     * as it is.
     */
    private void doCancelCheck() {
        QuestionFragment qf;

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f == null)
            return;

        if (f.getClass() != QuestionFragment.class) {
            //in menu
            return;
        }

        qf = (QuestionFragment) f;

        if (!qf.isInQuestion()) {
            //we were in result
            setFragment(new MenuFragment(), 0, R.anim.slide_out_bottom);
            mActionStatus = false;
        } else if (qf.hasAnsweredAllQuestions()) {
            qf.setResult();
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.notAnswered);
            alert.setMessage(R.string.done_not_done);
            alert.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                qf.setResult();
            });
            alert.setNegativeButton(R.string.no, null);
            alert.create().show();
        }
    }

    /**
     * Consumes Back in two cases: it returns to the menu after a menu action, or it routes through
     * doCancelCheck during a quiz. In any other case the default handling may close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mActionStatus && !this.mInQuestion) {
                setFragment(new MenuFragment(), R.anim.slide_in_left, R.anim.slide_out_right);
                mActionStatus = false;
                return true;
            } else if (mInQuestion) {
                doCancelCheck();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches preferences itself if mSettings is still null, unlike the String overload and the
     * readers, which assume onCreate already ran.
     */
    public void storeSetting(String name, int value) {
        if (mSettings == null)
            mSettings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = mSettings.edit();
        ed.putInt(name, value);
        ed.apply();
    }

    /**
     * Stores a string setting. Expiry dates are stored together with a
     * timestamp and a salted SHA-1 hash so that edits can be detected.
     *
     * @param name String
     * @param value String
     */
    public void storeSetting(String name, String value) {
        // Setting "user" also updates the name shown in the drawer, so this must run on the UI
        // thread. changeUser moves it there with runOnUiThread.
        if (name.equals("user")) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                TextView user = drawerLayout.findViewById(R.id.user);
                if (user != null)
                    user.setText(value);
            }
        }

        // The value, hash and timestamp go through one editor and one apply(), so they are
        // committed together.
        SharedPreferences.Editor ed = mSettings.edit();
        ed.putString(name, value);

        if (name.equals("realExpire")) {
            try {
                // The hash covers the new value, the current time as text and mKey. getSetting
                // rebuilds the same string from the stored "ts" to check it.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String strDate = dateFormat.format(Calendar.getInstance().getTime());
                byte[] b = MessageDigest.getInstance("SHA-1").digest((value + strDate + mKey).getBytes(StandardCharsets.UTF_8));
                StringBuilder str = new StringBuilder();
                for (byte byteField : b) {
                    // Adding 0x100 gives three hex digits and substring(1) keeps the last two, so
                    // each byte keeps its leading zero: 0x0a gives 266, then "10a", then "0a". The
                    // 20 digest bytes make 40 hex characters.
                    str.append(Integer.toString((byteField & 0xff) + 0x100, 16).substring(1));
                }
                ed.putString("hash", str.toString());
                ed.putString("ts", strDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (name.equals("GPexpire")) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String strDate = dateFormat.format(Calendar.getInstance().getTime());
                byte[] b = MessageDigest.getInstance("SHA-1").digest((value + strDate + mKey).getBytes(StandardCharsets.UTF_8));
                StringBuilder str = new StringBuilder();
                for (byte byteField : b) {
                    str.append(Integer.toString((byteField & 0xff) + 0x100, 16).substring(1));
                }
                ed.putString("GPhash", str.toString());
                ed.putString("GPts", strDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ed.apply();
    }

    // Expiry settings are returned as "" when their stored hash does not match
    public String getSetting(String name) {
        String s;

        // When the stored run time is more than an hour ahead of now, today at 00:00:00 is
        // returned without reading the stored value.
        if (name.equals("realExpire")) {
            int nowTime = (int) (Calendar.getInstance().getTime().getTime() / 1000);
            if (getSettings("lastRunTime") > 0) {
                int lastRunTime = getSettings("lastRunTime");
                if (lastRunTime > (nowTime + 3600)) {
                    Calendar now = Calendar.getInstance();
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    return format.format(now.getTime()) + " 00:00:00";
                }
            }
            try {
                // Recomputes SHA-1 over the stored realExpire, the stored "ts" and mKey, exactly
                // as storeSetting built it.
                s = mSettings.getString("ts", "");
                byte[] b = MessageDigest.getInstance("SHA-1").digest((mSettings.getString("realExpire", "") + s + mKey).getBytes(StandardCharsets.UTF_8));
                StringBuilder str = new StringBuilder();
                for (byte byteField : b) {
                    str.append(Integer.toString((byteField & 0xff) + 0x100, 16).substring(1));
                }
                s = mSettings.getString("hash", "");
                // A missing hash reads as "", which never equals a 40-digit digest. So the stored
                // value is returned only when storeSetting wrote it with a matching timestamp.
                return (s != null && !s.equals(str.toString())) ? "" : mSettings.getString(name, "");
            } catch (Exception e) {
                // When hashing fails, control falls through to the GPexpire test and then to the
                // plain read at the end.
                e.printStackTrace();
            }
        }

        if (name.equals("GPexpire")) {
            try {
                // "GPts" has no special case, so this reads the raw stored timestamp.
                s = getSetting("GPts");
                byte[] b = MessageDigest.getInstance("SHA-1").digest((mSettings.getString("GPexpire", "") + s + mKey).getBytes(StandardCharsets.UTF_8));
                StringBuilder str = new StringBuilder();
                for (byte byteField : b) {
                    str.append(Integer.toString((byteField & 0xff) + 0x100, 16).substring(1));
                }
                s = mSettings.getString("GPhash", "");
                return (s != null && !s.equals(str.toString())) ? "" : mSettings.getString(name, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every other name is a plain string read with "" as the default.
        return mSettings.getString(name, "");
    }

    /**
     * Int settings default to 0, which callers treat as "never stored".
     */
    public int getSettings(String name) {
        return mSettings.getInt(name, 0);
    }

    /**
     * Without a chosen language, the flag is reset and the language dialog opens instead, so a
     * later call can still offer the update.
     */
    public void doReleaseUpdate() {
        if (mUpdateInProgress)
            return;

        mUpdateInProgress = true;
        String chosen = getSetting("chosenLanguage");
        if (chosen.length() == 0) {
            mUpdateInProgress = false;
            menuLang(null);
            return;
        }


        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.update_available);
        alert.setMessage(R.string.update_now);
        alert.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            releaseUpdate();
        });
        alert.setNegativeButton(R.string.no, null);
        alert.create().show();
    }

    /**
     * Runs the update as five numbered stages on a worker thread: download, verify, download,
     * verify, unzip. The progress dialog, which has a max of 5, is advanced through runOnUiThread
     * between stages.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void releaseUpdate() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(R.string.upd_updating);
        progress.setMessage(getResources().getString(R.string.upd_downloading));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setMax(5);
        progress.show();

        Runnable r = () -> {
            boolean bchanged=true, bvalid=false;

            // The first download is followed by a checksum check on "flt-<language>.sqlite".
            mHttp.downloadRelease(true);

            runOnUiThread(() -> {
                progress.incrementProgressBy(1);
                progress.setMessage(getResources().getString(R.string.upd_verify));
            });

            String chosen = getSetting("chosenLanguage");
            String sfile = String.format("flt-%s.sqlite", chosen);
            // A true result sets bvalid, which later keeps "currentRelease" from being updated.
            if (mHttp.compareChecksum(true, sfile)) {
                progress.dismiss();
                setFragment(new MenuFragment(), 0, 0);
                bvalid = true;
            }

            runOnUiThread(() -> {
                progress.incrementProgressBy(1);
                progress.setMessage(getResources().getString(R.string.upd_downloading_att));
            });

            mHttp.downloadRelease(false);

            runOnUiThread(() -> {
                progress.incrementProgressBy(1);
                progress.setMessage(getResources().getString(R.string.upd_verify));
            });

            sfile = String.format("flt-%s.zip", chosen);
            // A true result on "flt-<language>.zip" clears bchanged, which also keeps
            // "currentRelease" unchanged.
            if (mHttp.compareChecksum(false, sfile)) {
                progress.dismiss();
                setFragment(new MenuFragment(), 0, 0);
                bchanged = false;
            }

            runOnUiThread(() -> {
                progress.incrementProgressBy(1);
                progress.setMessage(getResources().getString(R.string.upd_unzipping));
            });

            mHttp.unzip();

            // "currentRelease" takes the value of "newrel" only when both checksum calls returned
            // false. If either returned true, the stored release number stays as it was.
            if (bchanged && !bvalid)
                storeSetting("currentRelease", getSettings("newrel"));
            progress.dismiss();
            // Cleared at the end so doReleaseUpdate can start another update.
            mUpdateInProgress = false;
            setFragment(new MenuFragment(), 0, 0);
        };
        new Thread(r).start();
    }

    /**
     * Assumes the drawer layout is in the current content view; findViewById would return null
     * otherwise.
     */
    private void closeDrawers() {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawers();
    }

    public boolean isUpdating() {
        return mUpdateInProgress;
    }

    public void menuSubject(View v) {
        closeDrawers();
    }

    /**
     * The guide path is built from the chosen language, for example "/content-sv/guide.html" for
     * "sv".
     */
    public void menuGuide(View v) {
        closeDrawers();
        Intent intent = new Intent(this, GuideActivity.class);
        intent.putExtra("file", "/content-" + getSetting("chosenLanguage") + "/guide.html");
        startActivity(intent);
    }

    public void menuGdpr(View v) {
        closeDrawers();
        String url = getString(R.string.gdpr_url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * Asks the store for details of the three products and lists their titles and prices. Picking
     * one starts the billing flow, and the result arrives in purchasesUpdatedListener. mPrices is
     * rebuilt on every query so handlePurchase sees the latest prices.
     */
    public void menuLicense(View v) {
        try {
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(mIap).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync( skuDetailsParams.build(), (result, skuDetails) -> {
                // Only ERROR or a null list stops here. Other non-OK codes with a non-null list
                // still build the dialog.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.ERROR || skuDetails == null)
                    return;

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                int len = skuDetails.size();
                String[] a = new String[len];
                mPrices.clear();
                Log.w("Billing", "Listan har " + len + " rader.");
                for (int i=0; i<len; i++) {
                    a[i] = skuDetails.get(i).getTitle() + ": " + skuDetails.get(i).getPrice();
                    mPrices.add(new Price(skuDetails.get(i).getPriceAmountMicros(), skuDetails.get(i).getPriceCurrencyCode()));
                }
                alert.setTitle(R.string.license_renew);
                alert.setSingleChoiceItems(a, -1, (dialogInterface, i) -> {
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails.get(i)).build();
                    BillingResult responseCode = billingClient.launchBillingFlow(mActivity, flowParams);
                    Log.w("Billing", "LaunchFlow: response code " + responseCode.getResponseCode());
                    dialogInterface.dismiss();
                }); // setSingleChoiceItems
                AlertDialog dlg = alert.create();
                Log.w("Billing", "Dialogrutan borde visas...");
                dlg.show();
            });
        } catch (Exception ignore) {
            Log.w("Billing", "Exception ");
            ignore.printStackTrace();
        }
    }

    /**
     * The question id comes from the first child of the button's parent layout, which must be a
     * TextView. Empty text gives 0, and non-numeric text throws NumberFormatException.
     */
    public void sendFeedback(View v) {

        LinearLayout passedLayout = (LinearLayout) v.getParent();
        TextView textField = (TextView) passedLayout.getChildAt(0);
        final EditText edittext = new EditText(this);

        int questionId = textField.getText().toString().length()!=0 ? Integer.parseInt(textField.getText().toString()) : 0;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.btn_feedback);
        alert.setView(edittext);
        alert.setPositiveButton(R.string.dlg_ok, (dialog, whichButton) -> {
            dialog.dismiss();
            Runnable r = () -> mHttp.sendFeedback(edittext.getText().toString(), questionId);
            new Thread(r).start();
        });

        alert.create().show();
    }

    /**
     * The list comes from the comma-separated "languages" setting. Each code is shown through
     * Locale.getDisplayName in the device language.
     */
    public void menuLang(View v) {
        if (mLangChoosing)
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dlg_choose_lang);

        String[] lang = getSetting("languages").split(",");
        int sel = -1;

        // With fewer than two languages there is nothing to choose. This returns before
        // mLangChoosing is set, so the flag needs no reset.
        if (lang.length < 2)
            return;

        String[] languages = new String[lang.length];
        for (int i=0; i<lang.length; i++)
            languages[i] = new Locale(lang[i]).getDisplayName();

        // Preselects the current language. sel stays -1 when none matches, so no row is checked.
        for (int i=0; i<lang.length; i++) {
            if (lang[i].equals( getSetting("chosenLanguage") )) {
                sel = i;
                break;
            }
        }

        mLangChoosing = true;
        int selected = sel;
        alert.setSingleChoiceItems(languages, sel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // Picking the already chosen language only closes the dialog, and the dismiss listener
            // clears mLangChoosing.
            if (i==selected)
                return;

            storeSetting("chosenLanguage", lang[i]);
            storeSetting("chosenLanguageName", languages[i]);

            closeDrawers();
            mLangChoosing = false;
            File f = new File(getFilesDir() + "/flt-" + lang[i] + ".sqlite");

            // If a release is recorded and this language's database file exists, the menu reloads.
            // Otherwise mHttp.checkVersion runs on a new thread.
            if (getSettings("currentRelease") > 0 && f.isFile()) {
                setFragment(new MenuFragment(), 0, 0);
            } else {
                Runnable r = mHttp::checkVersion;
                new Thread(r).start();
            }
        });
        alert.setOnDismissListener(dialogInterface -> mLangChoosing = false);
        alert.create().show();
    }

    /**
     * The positive button's click handler is replaced after show(), so a failed check only shows a
     * toast and the dialog stays open. getButton returns null before the dialog is shown, so this
     * order is required.
     */
    private void changePwd() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dlg_change_pwd);
        View layout = LayoutInflater.from(this).inflate(R.layout.change_pwd_dialog, null);
        alert.setView(layout);

        EditText oldPass = layout.findViewById(R.id.editOldPass);
        EditText pass = layout.findViewById(R.id.editPass);
        EditText pass2 = layout.findViewById(R.id.editPass2);

        alert.setPositiveButton(R.string.dlg_ok, (dialogInterface, i) -> {
        } );

        final AlertDialog ad = alert.create();
        ad.show();
        Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(view -> {
            if (oldPass.getText().toString().length() == 0)
                Toast.makeText(mActivity, getString(R.string.dlg_change_error_current), Toast.LENGTH_LONG).show();
            else if (pass.getText().toString().length() == 0)
                Toast.makeText(mActivity, getString(R.string.dlg_change_error_new), Toast.LENGTH_LONG).show();
            else if (pass2.getText().toString().length() == 0)
                Toast.makeText(mActivity, getString(R.string.dlg_change_error_repeat), Toast.LENGTH_LONG).show();
            else if (!pass.getText().toString().equals(pass2.getText().toString()))
                Toast.makeText(mActivity, getString(R.string.dlg_change_error_match), Toast.LENGTH_LONG).show();
            else {
                ad.dismiss();
                // JSONObject.quote escapes quotes and control characters, so any password text
                // yields valid JSON.
                Runnable r = () -> mHttp.postRequest("/api/v1/auth/change-password", "{\"new-password\":" + JSONObject.quote(pass.getText().toString()) + "," + "\"old-password\":" + JSONObject.quote(oldPass.getText().toString()) + "}");
                new Thread(r).start();
            }
        });
    }

    private void changeUser() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.change_user_data));
        final EditText user = new EditText(this);
        user.setText(getSetting("user"));
        alert.setView(user);

        alert.setPositiveButton(R.string.dlg_ok, (dialogInterface, i) -> {
        } );

        final AlertDialog ad = alert.create();
        ad.show();
        Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(view -> {
            String mail = user.getText().toString();
            if (mail.length() == 0 || mail.indexOf("@") < 1)
                Toast.makeText(mActivity, getString(R.string.dlg_error_mail), Toast.LENGTH_LONG).show();
            else {
                ad.dismiss();
                Runnable r = () -> {
                    // The local user name changes only when the request reports success. It is
                    // stored on the UI thread because storeSetting("user", ...) updates a view.
                    if (mHttp.postRequest("/api/v1/auth/change-email", "{\"email\":" + JSONObject.quote(mail) + "}"))
                        runOnUiThread(() -> storeSetting("user", mail));
                };
                new Thread(r).start();
            }
        });
    }

    /**
     * Checks run in order, so only the first failing field is reported. Registration runs on a new
     * thread only after all checks pass.
     */
    private void newAccount() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.new_account_dialog, null);
        alert.setView(layout);

        EditText name = layout.findViewById(R.id.editName);
        EditText user = layout.findViewById(R.id.editUser);
        EditText pass = layout.findViewById(R.id.editPass);
        EditText pass2 = layout.findViewById(R.id.editPass2);

        alert.setPositiveButton(R.string.dlg_ok, (dialogInterface, i) -> {
        } );

        final AlertDialog ad = alert.create();
        ad.show();
        Button b = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(view -> {
            if (name.getText().toString().length() == 0)
                Toast.makeText(mActivity, getString(R.string.dlg_error_name), Toast.LENGTH_LONG).show();
            else if (user.getText().toString().length() == 0 || user.getText().toString().indexOf("@") < 1)
                Toast.makeText(mActivity, getString(R.string.dlg_error_mail), Toast.LENGTH_LONG).show();
            else if (pass.getText().toString().length() == 0)
                Toast.makeText(mActivity, getString(R.string.dlg_change_error_new), Toast.LENGTH_LONG).show();
            else if (pass2.getText().toString().length() == 0)
                Toast.makeText(mActivity, getString(R.string.dlg_change_error_repeat), Toast.LENGTH_LONG).show();
            else if (!pass.getText().toString().equals(pass2.getText().toString()))
                Toast.makeText(mActivity, getString(R.string.dlg_change_error_match), Toast.LENGTH_LONG).show();
            else {
                ad.dismiss();
                Runnable r = () -> mHttp.registerAccount(user.getText().toString(), pass.getText().toString(), name.getText().toString());
                new Thread(r).start();
            }
        });
    }

    /**
     * The login state alone picks between the account actions (password, logout, e-mail) and the
     * login or create-account choice.
     */
    public void menuAccount(@SuppressWarnings("UnusedParameters") View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        if (this.isLoggedIn()) {
            // Already logged in. Show possible functions.
            alert.setTitle(getSetting("user"));

            alert.setPositiveButton(R.string.dlg_change_pwd, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                changePwd();
            } );

            alert.setNegativeButton(R.string.logout, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                // Local credentials and groups are cleared and the menu refreshed before the
                // server logout starts on its own thread.
                storeSetting("user", "");
                storeSetting("pass", "");
                storeSetting("groups", "");
                updateMenu();
                Runnable r = mHttp::logout;
                new Thread(r).start();
            } );

            alert.setNeutralButton(getString(R.string.change_mail), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                changeUser();
            });

            alert.create().show();
        } else {
            // Not logged in, show login dialog
            alert.setTitle(R.string.menu_account);
            alert.setPositiveButton(R.string.login, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        loginDlg();
                    }
            );
            alert.setNegativeButton(R.string.dlg_create_account, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                newAccount();
            });
            alert.create().show();
        }
    }

    /**
     * The entered user and password are stored as settings first, and then mHttp.login runs on a
     * new thread.
     */
    private void loginDlg() {
        View layout = LayoutInflater.from(this).inflate(R.layout.login_dialog, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(layout);
        alert.setTitle(R.string.login);

        EditText user = layout.findViewById(R.id.editUser);
        EditText pass = layout.findViewById(R.id.editPass);
        alert.setPositiveButton(R.string.dlg_ok, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            storeSetting("user", user.getText().toString());
            storeSetting("pass", pass.getText().toString());
            Runnable r = mHttp::login;
            new Thread(r).start();
        } );
        alert.setNeutralButton(R.string.dlg_forgot, (dialogInterface, i) -> {
            // A reminder needs a non-empty user field. Otherwise a toast asks for it and the
            // dialog closes anyway, because the neutral button dismisses it.
            if (user.getText().toString().length() > 0) {
                dialogInterface.dismiss();
                Runnable r = () -> mHttp.postRequest("/api/v1/auth/remind", "{\"email\":" + JSONObject.quote(user.getText().toString()) + "}");
                new Thread(r).start();
            } else {
                Toast.makeText(mActivity, getString(R.string.dlg_user), Toast.LENGTH_LONG).show();
            }
        } );

        alert.create().show();
    }

    public void showError(String msg) {
        Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
    }
    /**
     * The menu view is refreshed only when the container holds exactly a MenuFragment.
     */
    public void updateMenu() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);

        if (f == null)
            return;
        if (f.getClass()== MenuFragment.class) {
            MenuFragment menu = (MenuFragment) f;
            menu.updateView();
        }
    }

    public void showError(int id) {
        showError(getString(id));
    }

    /**
     * After confirmation, every row of the "answers" table is deleted and the menu is refreshed so
     * its counts update.
     */
    public void menuClear(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dlg_stats);
        alert.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            AnsweredOpenHelper helper = new AnsweredOpenHelper(this);
            SQLiteDatabase db = helper.getWritableDatabase();

            db.execSQL("DELETE FROM answers");

            db.close();
            updateMenu();
        });
        alert.setNegativeButton(R.string.no, null);
        alert.create().show();
    }

    /**
     * Sets both expiry settings to today at midnight, then calls checkExpired. Except at exactly
     * midnight, that finds now past the expiry and shows the expired dialog.
     */
    private void expire() {
        Calendar c = Calendar.getInstance();

        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        storeSetting("expire", format.format(c.getTime()));
        storeSetting("realExpire", format.format(c.getTime()) + " 00:00:00");
        checkExpired();
    }

    /**
     * Returns true while now is at or before the stored expiry. Otherwise it offers purchase or
     * login and returns false. An empty or "null" value, which includes a failed hash check, first
     * resets expiry to today through expire().
     */
    public boolean checkExpired() {
        String expireString = getSetting("realExpire");

        if (expireString.equals("null") || expireString.length() == 0) {
            expire();
            return false;
        }
        Calendar cDate = Calendar.getInstance();
        Calendar expire = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            Date d = format.parse(expireString);
            expire.setTime(Objects.requireNonNull(d));
            // Uses <= so the exact expiry moment still counts as valid.
            if (cDate.getTimeInMillis() <= expire.getTimeInMillis())
                return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.expired);
        alert.setPositiveButton(R.string.dlg_purchase, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            menuLicense(null);
        });
        alert.setNeutralButton(R.string.login, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            menuAccount(null);
        });
        alert.create().show();
        return false;
    }

    /**
     * Custom animations are set only when either id is positive, so 0, 0 gives a plain replace.
     * commitAllowingStateLoss lets background threads such as releaseUpdate and restored-state
     * paths call this without an exception after state is saved.
     */
    public void setFragment(Fragment fragment, int anim1, int anim2) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (anim1 > 0 || anim2 > 0)
            ft.setCustomAnimations(anim1, anim2);

        // Only a QuestionFragment gets the "question" tag that onCreate looks up, plus a reference
        // to this activity.
        if (fragment.getClass()== QuestionFragment.class) {
            QuestionFragment qf = (QuestionFragment) fragment;
            qf.setPplApp(this);
            ft.replace(R.id.container, fragment, "question");
        } else {
            ft.replace(R.id.container, fragment);
        }

        ft.commitAllowingStateLoss();
        // Showing the menu ends any quiz, and the options menu is rebuilt because
        // onCreateOptionsMenu depends on mInQuestion.
        if (fragment.getClass() == MenuFragment.class) {
            mInQuestion = false;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the options menu only while no question is in progress.
     *
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden during a quiz.
        if (!mInQuestion) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Home mirrors the Back key. It returns to the menu after a menu action, or routes through
        // doCancelCheck during a quiz.
        if (id == android.R.id.home && mActionStatus && !mInQuestion) {
            setFragment(new MenuFragment(), 0, 0);
            mActionStatus = false;
            return true;
        } else if (id==android.R.id.home && mInQuestion) {
            doCancelCheck();
            return true;
        } else if (id == R.id.action_flag) {
            // Toggles the current question's flag, notifies the server and refreshes the
            // fragment's flag view.
            QuestionFragment qf = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.container);

            if (qf != null) {
                int qid = qf.getCurrentQuestionID();
                if (isFlagged(qid)) {
                    removeFlag(qid, true);
                } else {
                    flag(qid, true);
                }
                qf.updateFlag();
            }
        } else if (id == R.id.action_prev) {
            QuestionFragment qf = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (qf != null) {
                qf.prevQuestion();
            }
        } else if (id == R.id.action_next) {
            QuestionFragment qf = (QuestionFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            if (qf != null) {
                qf.nextQuestion();
            }
        } else if (id == R.id.action_retest) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
            if (f == null)
                return true;

            if (f.getClass() != QuestionFragment.class) {
                return true;
            }

            QuestionFragment qf = (QuestionFragment) f;
            // With no error ids the quiz restarts at once with all questions. Otherwise the user
            // chooses between all questions and only the wrong ones.
            int[] errorID = qf.getErrorIDs();

            if (errorID==null) {
                mInQuestion = true;
                qf.retest(null);
            } else {
                String[] a = new String[] {
                        getResources().getString(R.string.dlg_all),
                        getResources().getString(R.string.dlg_error)
                };
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.action_retest);
                alert.setSingleChoiceItems(a, -1, (dialogInterface, i) -> {
                    switch (i) {
                        case 0:
                            mInQuestion = true; // keep focus on this one
                            qf.retest(null);
                            break;
                        case 1:
                            mInQuestion = true; // keep focus on this one
                            qf.retest(errorID);
                            break;
                    }

                    dialogInterface.dismiss();
                });
                alert.create().show();
            }

            return true;
        } else if (id == R.id.action_all) {
            // Quizzes need a valid licence. checkExpired has already shown the purchase dialog
            // when it returns false.
            if (!checkExpired())
                return true;

            QuestionDB qdb = new QuestionDB(this);

            // The first option's label shows at most 20, but it always asks newInstance for 20
            // questions.
            int nrOfQ = qdb.getNumberOfQuestions(QT_ALL, 0, false);
            String[] a = new String[] {
                    (nrOfQ > 20 ? 20 : nrOfQ) + " " + getResources().getString(R.string.dlg_20),
                    getResources().getString(R.string.dlg_arbi)
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.action_all);
            alert.setSingleChoiceItems(a, -1, (dialogInterface, i) -> {
                switch (i) {
                    case 0:
                        QuestionFragment qf = QuestionFragment.newInstance(20, MainActivity.QT_ALL, 0, false, this);
                        setFragment(qf, R.anim.slide_in_bottom, 0);
                        break;
                    case 1:
                        AlertDialog.Builder subAlert = new AlertDialog.Builder(this);
                        subAlert.setTitle(R.string.action_all);
                        String[] sub;
                        // Slots are filled in the same order as the labels in sub, so subTypes[j]
                        // matches the row the user picks. Unused slots stay null but cannot be
                        // picked.
                        Integer[] subTypes = new Integer[3];
                        subTypes[0] = QT_ALL;
                        if (qdb.getNumberOfQuestions(QT_UNANSWERED, 0, false) > 0) {
                            subTypes[1] = QT_UNANSWERED;
                            if (qdb.getNumberOfQuestions(QT_INCORRECT, 0, false) > 0) {
                                subTypes[2] = QT_INCORRECT;
                                sub = new String[]{
                                        getResources().getString(R.string.dlg_all),
                                        getResources().getString(R.string.dlg_unanswered),
                                        getResources().getString(R.string.dlg_error)
                                };
                            } else {
                                sub = new String[]{
                                        getResources().getString(R.string.dlg_all),
                                        getResources().getString(R.string.dlg_unanswered)
                                };
                            }
                        } else if (qdb.getNumberOfQuestions(QT_INCORRECT, 0, false) > 0) {
                            subTypes[1] = QT_INCORRECT;
                            sub = new String[]{
                                    getResources().getString(R.string.dlg_all),
                                    getResources().getString(R.string.dlg_error)
                            };
                        } else {
                            sub = new String[]{
                                    getResources().getString(R.string.dlg_all)
                            };
                        }
                        subAlert.setSingleChoiceItems(sub, -1, (dialogInterface2, j) -> {
                            if (j>=0) {
                                int type = subTypes[j];
                                dialogInterface2.dismiss();
                                if (type != 0) {
                                    AlertDialog.Builder subAlert1 = new AlertDialog.Builder(this);
                                    subAlert1.setTitle(getResources().getString(R.string.dlg_number));
                                    String[] nrOfQs;
                                    int nrOfQ1 = qdb.getNumberOfQuestions(type, 0, false);
                                    // Rounds up to the number of five-question options. With 12
                                    // questions, count is 3 and the rows are "5", "10", "12". With
                                    // 10 questions, count is 2 and the rows are "5", "10".
                                    int count = nrOfQ1 % 5 == 0 ? nrOfQ1 / 5 : (nrOfQ1 / 5 + 1);
                                    // A type with no questions opens no dialog.
                                    if (count == 0)
                                        return;
                                    nrOfQs = new String[count];
                                    for (int k = 1; k < count; k++) {
                                        nrOfQs[k - 1] = String.format(Locale.getDefault(), "%d", k * 5);
                                    }

                                    nrOfQs[count - 1] = String.format(Locale.getDefault(), "%d", nrOfQ1);

                                    subAlert1.setSingleChoiceItems(nrOfQs, -1, (dialogInterface3, k) -> {
                                        // The last row uses the exact total. Earlier rows use
                                        // (k+1)*5, so row 0 asks for 5.
                                        QuestionFragment qf1 = (k >= count - 1)
                                                ? QuestionFragment.newInstance(nrOfQ1, type, 0, false, this)
                                                : QuestionFragment.newInstance( (k+1)*5, type, 0, false, this);
                                        setFragment(qf1, R.anim.slide_in_bottom, 0);
                                        dialogInterface3.dismiss();
                                    });
                                    subAlert1.create().show();
                                }
                            }
                        });
                        subAlert.create().show();
                        break;
                } // alert.setSingleChoiceItems(a, -1, (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });

            alert.create().show();
            // Set after the dialog is shown, so Back or Home from the resulting screen returns to
            // the menu.
            mActionStatus = true;

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
