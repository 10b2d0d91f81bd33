/*
 * Shows the splash layout, then after a fixed 3250 millisecond delay opens MainActivity with a
 * VIEW action and a NOTIFICATION_ID extra of START, and finishes itself.
 */
package mit2.mit2canalp;

import util.ColorCompat;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

// Purpose : @View Splashscreen Activity Class
public class SplashScreenActivity extends AppCompatActivity
{
    // Method : @Override onCreate
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Vue Du Splasfile
        setContentView(R.layout.splashfile);
        // Lancer MainActivity apres un delai
        new Handler().postDelayed(new Runnable()
        {
            // Runs on the main thread, since the Handler was created during onCreate on that
            // thread's looper; finish takes the splash off the back stack, so back from
            // MainActivity does not return here.
            @Override
            public void run()
            {
                // ...on lance MainActivity
                // Intent
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                // Extra Intent
                intent.putExtra("NOTIFICATION_ID", "START");
                // Set action
                intent.setAction(Intent.ACTION_VIEW);
                // Start Intent
                startActivity(intent);
                // Fermer l'activity
                finish();
            }
        }, 3250L); // en millisecondes
    }
    // Method : @Override onResume
    @Override
    public final void onResume()
    {
        // From API 23 the color comes from ColorCompat.getColor with the resources and current
        // theme; older versions read colorWhite directly, and sticky immersive mode then hides the
        // navigation bar.
        super.onResume();
        // Test API Version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(ColorCompat.getColor(getResources(), getTheme()));
        else
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorWhite));
        // Mode Immersif
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
