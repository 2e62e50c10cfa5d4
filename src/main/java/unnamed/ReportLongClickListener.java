/*
 * On a long press of the report prompt, discards the logged errors and clears the prompt,
 * returning true so the press is consumed.
 */
package unnamed;

import android.view.View;

class ReportLongClickListener
    implements View.OnLongClickListener
{
    final MainFragment fragment;

    final ErrorLog report;

    ReportLongClickListener(MainFragment fragment, ErrorLog report) {
        this.fragment = fragment;
        this.report = report;
    }

    @Override
    public boolean onLongClick(View v) {
        report.clearErrors();
        fragment.clearMessage();
        return true;
    }

}
