/*
 * Turns a choice in the login screen's nation spinner into a numeric code stored on the PhoneLogin
 * for later use.
 */
package app.payment;

import android.view.View;
import android.widget.AdapterView;

import com.velmerex.softstarsdk.PhoneLogin;

public final class CountryCodeSelectedListener implements AdapterView.OnItemSelectedListener {

    public final PhoneLogin login;

    public CountryCodeSelectedListener(PhoneLogin login) {
        this.login = login;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.login.nationSpinner.setSelection(position);
        // Only positions 0 to 2 are mapped; any other position leaves the previous code in place.
        if (position == 0) {
            this.login.codes = 886;
        } else if (position == 1) {
            this.login.codes = 852;
        } else if (position == 2) {
            this.login.codes = 853;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
