package se.bralelio.ppl_appen;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one picture full size. The extra "filename" is its path under the app's files folder.
 */
public class ImageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		ImageView image = findViewById(R.id.image);
		image.setImageBitmap(BitmapFactory.decodeFile(getFilesDir() + getIntent().getStringExtra("filename")));
	}
}
