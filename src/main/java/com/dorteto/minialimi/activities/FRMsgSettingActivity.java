/*
 * Edits four quick-reply texts kept in default shared preferences under fast_reply_msg_1 to
 * fast_reply_msg_4. Each field shows the stored text, or the same-named string resource if nothing
 * is stored. Save writes all four fields and closes the screen, so leaving any other way discards
 * the edits.
 */
package com.dorteto.minialimi.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.dorteto.minialimi.MiniApplication;
import com.dorteto.minialimi.R;

public class FRMsgSettingActivity extends ADActivity {
    private SharedPreferences prefs;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmsg_activity);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        loadAdForView(MiniApplication.maxRetries, R.id.ad_banner_layout);

        final EditText fastReply1 = (EditText) findViewById(R.id.et1);
        // The resource default applies only when the key is absent, so a saved empty string stays
        // empty.
        fastReply1.setText(prefs.getString("fast_reply_msg_1", getString(R.string.fast_reply_msg_1)));
        final EditText fastReply2 = (EditText) findViewById(R.id.et2);
        fastReply2.setText(prefs.getString("fast_reply_msg_2", getString(R.string.fast_reply_msg_2)));
        final EditText fastReply3 = (EditText) findViewById(R.id.et3);
        fastReply3.setText(prefs.getString("fast_reply_msg_3", getString(R.string.fast_reply_msg_3)));
        final EditText fastReply4 = (EditText) findViewById(R.id.et4);
        fastReply4.setText(prefs.getString("fast_reply_msg_4", getString(R.string.fast_reply_msg_4)));

        BootstrapButton button = (BootstrapButton) findViewById(R.id.btSave);
        button.setText(getString(R.string.save));
        button.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View view) {
               SharedPreferences.Editor editor = prefs.edit();
               // Trimmed before saving, so "  ok " is stored as "ok", and a blank field is stored
               // as an empty string.
               editor.putString("fast_reply_msg_1", fastReply1.getText().toString().trim());
               editor.putString("fast_reply_msg_2", fastReply2.getText().toString().trim());
               editor.putString("fast_reply_msg_3", fastReply3.getText().toString().trim());
               editor.putString("fast_reply_msg_4", fastReply4.getText().toString().trim());
               // commit writes synchronously, so the values are stored before finish returns
               // control to the caller.
               editor.commit();

               finish();
           }
        });

    }
}
