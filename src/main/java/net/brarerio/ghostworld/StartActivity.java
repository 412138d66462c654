/*
 * Splash screen. It fades the icon in over one second while, for a stored token, it sets the
 * Authorization header and requests the home and category data, plus three member lists for
 * premium accounts, into static fields for HomeActivity to read and clear. Half a second after the
 * fade ends, run() launches HomeActivity and finishes. Responses arriving after that, or after
 * Back, are dropped because toPreload is then false.
 */
package net.brarerio.ghostworld;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.norroro.network.volley.Callback;
import com.norroro.network.volley.Network;

import java.util.Map;

import net.brarerio.ghostworld.account.AccountTab;
import net.brarerio.ghostworld.utils.Constants;
import net.brarerio.ghostworld.utils.Utils;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity implements Animator.AnimatorListener, Runnable {

    /**
     * Callbacks store data only while this is true. Responses arriving after back or after run()
     * are dropped, and the end of the fade launches HomeActivity only while it is true.
     */
    private boolean toPreload;

    /**
     * Each stays null unless its request succeeds before the launch; HomeActivity nulls it after
     * reading.
     */
    public static JSONObject sDataCategory;
    public static JSONObject sDataRecommend;
    public static Map<String, String> sDataHeaders;

    public static JSONObject sMemberCategory;
    public static JSONObject sMemberLastest;
    public static JSONObject sMemberAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        setContentView(R.layout.activity_start);

        ImageView iv = (ImageView) findViewById(R.id.iv_icon);
        iv.setAlpha(0.3f);
        // This activity is the listener, so onAnimationEnd schedules the launch after the
        // one-second fade.
        iv.animate().alpha(1f).setDuration(1000).setListener(this).start();

        preload();

        Utils.uploadPlayedTime();
    }

    private void preload() {
        toPreload = true;

        SharedPreferences sp = Utils.getSystemSp(this);
        String token = sp.getString("token", null);

        if (token != null) {
            // A missing stored id gives the default account id here but 0 in the header. For id 42
            // and token t the header reads "42 | token=t".
            AccountTab.sAccountId = sp.getInt("id", Constants.DEFAULT_ACCOUNT_ID);
            int id = sp.getInt("id", 0);
            String auth = String.format("%d | token=%s", id, token);
            // Stored in the common headers, so the requests below and any later ones carry it.
            Network.sCommonHeaders.put("Authorization", auth);

            // Responses arrive asynchronously. Only this request keeps the response headers, which
            // HomeActivity passes on to HomeTab.
            Network.request("https://app3.audioapp.example/api/v3/contents/home_recommendations", new Callback() {
                @Override
                public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                    if (error == null && toPreload) {
                        sDataRecommend = response;
                        sDataHeaders = headers;
                    }
                }
            });

            Network.request("https://app3.audioapp.example/api/v3/contents/category", new Callback() {
                @Override
                public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                    if (error == null && toPreload) {
                        sDataCategory = response;
                    }
                }
            });

            boolean premium = sp.getBoolean("premium", false);
            if (premium) {
                Network.request("https://app3.audioapp.example/api/v3/members/latest", new Callback() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                        if (error == null && toPreload) {
                            sMemberLastest = response;
                        }
                    }
                });

                Network.request("https://app3.audioapp.example/api/v3/members/category", new Callback() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                        if (error == null && toPreload) {
                            sMemberCategory = response;
                        }
                    }
                });

                Network.request("https://app3.audioapp.example/api/v3/members/all", new Callback() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers, VolleyError error) {
                        if (error == null && toPreload) {
                            sMemberAll = response;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Removing the pending run() and clearing toPreload keeps a splash left by Back from
        // starting HomeActivity or storing late responses.
        App.sHandler.removeCallbacks(this);
        toPreload = false;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // When Back came before the fade ended, no launch is scheduled.
        if (toPreload) {
            App.sHandler.postDelayed(this, 500);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void run() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
        // Clearing the flag after the launch drops later responses instead of writing fields
        // HomeActivity has already taken.
        toPreload = false;
    }

}
