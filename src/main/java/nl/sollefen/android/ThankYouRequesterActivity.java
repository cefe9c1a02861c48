/*
 * Thank-you screen for the requester: it shows a message with widened line spacing and a button
 * that opens the project website.
 */
package nl.sollefen.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import roboguice.inject.InjectView;

public class ThankYouRequesterActivity extends HelpBaseActivity implements View.OnClickListener
{
    @InjectView(R.id.btnWebsite)
    Button mBtnWebsite;
    @InjectView(R.id.txtvMessage)
    TextView mTxtvMessage;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupView();
    }

    private void setupView()
    {
        setContentView(R.layout.thankyourequester, getString(R.string.thankyourequester_title));
        mBtnWebsite.setOnClickListener(this);

        // Adds no fixed extra spacing and multiplies the line height by 1.5.
        mTxtvMessage.setLineSpacing(0, 1.5f);
    }

    @Override
    public void onClick(View _v)
    {
        if (_v == mBtnWebsite)
        {
            // ACTION_VIEW with a web address lets the system choose an app to show the page.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.project.example"));
            startActivity(viewIntent);
        }
    }
}
