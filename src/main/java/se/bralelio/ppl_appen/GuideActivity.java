package se.bralelio.ppl_appen;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the guide page. The extra "file" is its path under the app's files folder.
 */
public class GuideActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		WebView guide = findViewById(R.id.guide);
		guide.getSettings().setAllowFileAccess(true);
		guide.loadUrl("file://" + getFilesDir() + getIntent().getStringExtra("file"));
	}
}
