/*
 * Click listener that opens the floating view's privacy address in whatever app handles a view
 * intent for it, started from the host's context.
 */
package app.payment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class OpenUrlClickListener implements View.OnClickListener {

    public final FloatingTouchView host;

    public OpenUrlClickListener(FloatingTouchView host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        Uri uri = Uri.parse(host.getPrivacyUri());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        host.context.startActivity(intent);
    }
}
