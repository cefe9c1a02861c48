/*
 * Shows the thankyousupplier layout, passing HelpBaseActivity's two-argument setContentView its
 * title from the string resources.
 */
package nl.sollefen.android;

import android.os.Bundle;

public class ThankYouSupplierActivity extends HelpBaseActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.thankyousupplier, getString(R.string.thankyousupplier_title));
    }
}
