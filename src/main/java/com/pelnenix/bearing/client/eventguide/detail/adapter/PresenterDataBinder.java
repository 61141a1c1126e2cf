/*
 * Fills RowsDataBinder's two-line rows with a presenter's name and a subtitle made from their job
 * title and company; getUrl returns null, so the rows cannot be tapped.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.model.Presenter;

import java.util.List;

/**
 * A session's presenters: name, then title and company.
 */
public class PresenterDataBinder extends RowsDataBinder<Presenter> {

    public PresenterDataBinder(RecyclerViewDataBindAdapter adapter, List<Presenter> presenters) {
        super(adapter, presenters);
    }

    @Override
    String getTitle(Presenter presenter) {
        return presenter.getName();
    }

    @Override
    String getSubtitle(Presenter presenter) {
        // Null parts become empty strings, are joined with ", ", and a leading or trailing
        // separator is stripped: title "CEO" and no company gives "CEO, " then "CEO"; with both
        // missing, ", " becomes "", which hides the subtitle.
        return TextUtils.join(", ", new String[]{presenter.getTitle() != null ? presenter.getTitle() : "", presenter.getCompany() != null ? presenter.getCompany() : ""})
                .replaceAll("^, |, $", "");
    }

    @Override
    String getUrl(Presenter presenter) {
        return null;
    }
}
