/*
 * Plays a user-chosen list of MP4 videos in one VideoView and loops through the list. On a first
 * start, when MainActivity.playerStarted is false, onStart wires the next/previous controls and
 * the completion listener. It then shows a non-cancelable dialog whose confirm button opens the
 * document picker with request code 3. onActivityResult fills the playlist, and playUri starts the
 * first video and sets the flag. Playlist, index, view and resume position are static and outlive
 * the activity instance; onPause saves the position, and later onStart calls resume from it while
 * the flag stays true.
 */
package mit2.mit2canalp;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.x;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

// Purpose : @View Mobile Player Activity Class
public class MobilePlayerActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener
{
    /**
     * Milliseconds saved by onPause from getCurrentPosition and passed to seekTo in the resume
     * branch of onStart.
     */
    public static int resumePosition;
    public static VideoView videoView;
    public static MediaController mediaController;
    public static ArrayList<Uri> playlist = new ArrayList<>();
    /**
     * Index into playlist of the playing video; the confirm button sets it to null when it clears
     * the list, and onActivityResult sets it to 0 once videos are added.
     */
    public static Integer currentIndex = null;
    // The selection dialog of the last onStart: onStart also runs on the way back from the
    // picker, before onActivityResult, which closes it once videos were picked.
    public AlertDialog selectionDialog;
    // Method : @Override onBackPressed
    @Override
    public final void onBackPressed()
    {
        // Retour Activity
        try
        {
            // The player flag below is reset even if this start fails, so the next onStart offers
            // the selection dialog again.
            startActivity(new Intent (MobilePlayerActivity.this, MainActivity.class));
            finish();
        }
        catch (Exception ignored)
        {
        }
        // Started Flag
        MainActivity.playerStarted = false;
    }
    // Method : @Override onStart
    @Override
    public final void onStart()
    {
        // The flag is false on a first start, so views, controls and the dialog are built; once a
        // video has played, later starts take the else branch and resume at resumePosition.
        super.onStart();
        // Stats Screen On
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Test...
        if (!MainActivity.playerStarted)
        {
            // Load De La Classe VideoView
            videoView = findViewById(R.id.videoView);
            // Load De La Classe MediaController
            mediaController = new MediaController(this);
            // The first listener is next and the second previous: next wraps past the last index
            // to 0 (index 2 of three becomes 3, then 0), while previous stops at 0 and replays the
            // first video.
            mediaController.setPrevNextListeners(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    currentIndex++;
                    if (currentIndex > playlist.size() - 1)
                    {
                        currentIndex = 0;
                    }
                    playUri(playlist.get(currentIndex));
                }
            }, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    currentIndex--;
                    if (currentIndex < 0)
                    {
                        currentIndex = 0;
                    }
                    playUri(playlist.get(currentIndex));
                }
            });
            mediaController.setAnchorView(videoView);
            // Ajouter une onCompletion
            videoView.setOnCompletionListener(this);
            // Activation Media Controller (VideoView)
            videoView.setMediaController(mediaController);
            // Construit Dialogbox
            AlertDialog.Builder builder = new AlertDialog.Builder(MobilePlayerActivity.this, R.style.MyDialogTheme);
            // Add Title
            builder.setTitle(getString(R.string.app_mobile_player));
            // Add icon
            builder.setIcon(R.drawable.ic_apropos);
            // Add message
            builder.setMessage(getString(R.string.app_mobile_player_select_media));
            // Non annulable
            builder.setCancelable(false);
            // Bouton Ok
            builder.setPositiveButton(getString(R.string.app_oui), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Clear L'Array List Playlist
                    playlist.clear();
                    // Cleared before the picker opens, so a new pick replaces the old list instead
                    // of appending to it.
                    currentIndex = null;
                    // Selectionner un fichier
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    // Filtre Selection De Media Android
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Définir le type en video (mp4)
                    intent.setType("video/mp4");
                    // Récupérer depuis Downloads
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOWNLOADS));
                    // Allows several documents, which then come back in the result's ClipData
                    // rather than in getData.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    // Request code 3 is the one onActivityResult checks before reading the result.
                    MobilePlayerActivity.this.startActivityForResult(intent, 3);
                }
            });
            // Bouton Annuler
            builder.setNegativeButton(getString(R.string.app_annuler), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Retour Activity
                    try
                    {
                        // Cancelling returns to MainActivity the same way as the back key and also
                        // resets the player flag.
                        startActivity(new Intent (MobilePlayerActivity.this, MainActivity.class));
                        finish();
                    }
                    catch (Exception e)
                    {
                    }
                    // Started Flag
                    MainActivity.playerStarted = false;
                }
            });
            // Afficher la Dialogbox
            selectionDialog = builder.show();
        }
        else
        {
            // Recuperation du Focus
            videoView.requestFocus();
            // Reprise a la position sauvegardee
            videoView.seekTo(resumePosition);
            // Demarre
            videoView.start();
        }
    }
    // Method : @Override onCompletion
    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        // Fin de video : incremente la position de notre Curseur
        currentIndex++;
        // With three videos, finishing index 2 raises it to 3, which exceeds size minus one, so it
        // is set back to 0 and the list starts over.
        playUri((currentIndex <= playlist.size() - 1) ? playlist.get(currentIndex) : playlist.get(currentIndex = 0));
    }
    // Method : @Override onActivityResult
    @Override
    public final void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // Other request codes and a cancelled picker are ignored, so the dialog shown by onStart
        // stays on screen.
        super.onActivityResult(reqCode, resCode, data);
        Uri uri;
        // Requete de selection video (3)
        if(reqCode == 3 && resCode == RESULT_OK)
        {
            if (selectionDialog != null)
                selectionDialog.dismiss();
            // Récuperer les données
            ClipData clipData = data.getClipData();
            if (clipData != null)
            {
                // Multiple Selections
                for (int i = 0; i < clipData.getItemCount(); i++)
                {
                    ClipData.Item item = clipData.getItemAt(i);
                    uri = item.getUri();
                    // Ajouter au tableau de Playlist
                    playlist.add(uri);
                }
                // A ClipData with no items leaves the list empty, so the method returns before
                // reading index 0.
                if (playlist.isEmpty())
                    return;
                currentIndex = 0;
            }
            else
            {
                // Une seule ligne selectionner directement
                currentIndex = 0;
                // A single pick arrives in getData and becomes the only entry.
                uri = data.getData();
                playlist.add(uri);
            }
            playUri(playlist.get(currentIndex));
        }
    }
    // Méthode accepte en paramètre une URI que nous voulons jouer
    public static void playUri(Uri uri)
    {
        // Uses the static videoView, so onStart must have set it first; setting playerStarted
        // makes later starts resume instead of asking again.
        videoView.setVideoURI(uri);
        // Recupere le Focus
        videoView.requestFocus();
        // Demarrage
        videoView.start();
        // Started Flag
        MainActivity.playerStarted = true;
    }
    // Method : @Override onCreate
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
        // Load De La Vue XML
        setContentView(R.layout.activity_mobile_player);
        // Stats Screen On
        getWindow().addFlags(WindowManager.LayoutParams.
            FLAG_KEEP_SCREEN_ON);
    }
    // Method : @Override onPause
    @Override
    public final void onPause()
    {
        // videoView must already be set by onStart; the stored position is what the resume branch
        // seeks back to.
        super.onPause();
        // Pause la video
        videoView.pause();
        // stocke la position actuelle du MediaPlayer
        resumePosition = videoView.getCurrentPosition();
    }
    // Method : @Override onResume
    @Override
    public final void onResume()
    {
        // From API 23 the color is computed from the resources and the current theme; older
        // versions read colorPureBlack directly.
        super.onResume();
        // Test Version Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(x.b(getResources(), getTheme()));
        else
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPureBlack));
        // Mode Immersif
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    // Method : @Override onStop
    @Override
    public final void onStop()
    {
        // Pairs with the keep-screen-on flag added in onCreate and onStart, so the screen can turn
        // off while the activity is hidden.
        super.onStop();
        // Cancel Screen On
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
