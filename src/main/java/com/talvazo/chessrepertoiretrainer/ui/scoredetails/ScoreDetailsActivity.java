package com.talvazo.chessrepertoiretrainer.ui.scoredetails;

import android.os.Bundle;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talvazo.chessrepertoiretrainer.R;
import com.talvazo.chessrepertoiretrainer.R2;

import app.opening.ui.PositionBoardAdapter;
import app.scoredetails.ScoreDetailsPresenter;
import app.scoredetails.ScoreDetailsView;

import java.util.ArrayList;

public class ScoreDetailsActivity extends base.BaseActivity implements ScoreDetailsView {

    private PositionBoardAdapter adapter;

    @BindView(R2.id.positions_listView)
    ListView positionsListView;

    /**
     * This presenter is not created here. ScoreDetailsActivityPresenterInjector must set it before
     * onCreate, which calls it right away.
     */
    ScoreDetailsPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hand this view and its intent to the presenter.
        presenter.attach(this, getIntent());
        // The layout is set before ButterKnife.bind, because bind looks up positionsListView in
        // the inflated layout.
        setContentView(R.layout.activity_score_details);

        ButterKnife.bind(this);
        presenter.loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    /**
     * For a non-empty list, a new adapter replaces any earlier one. For an empty list, the
     * selections are cleared and loading_indicator is hidden. positionRecords must not be null.
     */
    @Override
    public void showScores(ArrayList positionRecords, ArrayList openingMoves, Boolean fanOn) {
        if(positionRecords.size() > 0){
            adapter = new PositionBoardAdapter(ScoreDetailsActivity.this,positionRecords,openingMoves,fanOn);
            positionsListView.setAdapter(adapter);
        }else if(positionRecords.size() == 0){
            positionsListView.clearChoices();
            android.view.View loading = findViewById(R.id.loading_indicator);
            loading.setVisibility(android.view.View.GONE);
        }

    }
}
