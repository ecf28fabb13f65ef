/*
 * A link span for help text that offers each clicked URL to a handler first and opens it the
 * standard URLSpan way only when the handler does not consume it.
 */
package com.DorteNex.cloud;

import android.text.style.URLSpan;
import android.view.View;

final class UrlClickSpan extends URLSpan {

    UrlClickSpan (final String url, final HelpDialogFragment.HelpLinkHandler handler) {
        super(url);
        this.handler=handler;
    }

    HelpDialogFragment.HelpLinkHandler handler;

    @Override
    public void onClick(final View widget) {
        try {
            // the handler may consume the click
            if (handler.handleUrl (getURL()))
                return;
            super.onClick(widget);
        }
        catch (final Exception e) {
            // A null handler or a failure while opening is logged instead of escaping the click.
            AppState.logError(e);
        }
    }
}
