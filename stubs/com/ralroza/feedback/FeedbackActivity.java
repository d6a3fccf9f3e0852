// Small replacement for the maker's feedback screen (not served by any registry): a text field
// whose Send button hands the message to an e-mail app.
package com.ralroza.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralroza.musicplayer.R;

public class FeedbackActivity extends AppCompatActivity {
    public EditText messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        messageView = new EditText(this);
        messageView.setMinLines(4);
        Button sendButton = new Button(this);
        sendButton.setText(R.string.send);
        sendButton.setOnClickListener(v -> send());
        layout.addView(messageView);
        layout.addView(sendButton);
        setContentView(layout);
        setTitle(R.string.feedback);
    }

    public void send() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback) + " - " + getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, messageView.getText().toString()), getString(R.string.send)));
        finish();
    }
}
