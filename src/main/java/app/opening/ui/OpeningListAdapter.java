/*
 * Supplies the rows of an expandable list of chess openings. Group positions index a copied key
 * list; each group key maps to a list of child name strings, and each child name maps to a stats
 * list that getChildView reads by index (0 score, 1 wins, 2 losses, 4 and 5 coverage, 6 ECO text,
 * 7 decides the star). Names carry a two-character prefix that is cut off for display; for
 * children a "b_" prefix picks the chess_qb queen drawables, any other the chess_qw ones.
 * Preferences decide which row sections show and which piece set is drawn.
 */
package app.opening.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvazo.chessrepertoiretrainer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpeningListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Group order; a group's position in this list is both its index and its id.
     */
    private final List groupKeys;
    /**
     * Group key to a List of child names; a key without a list makes getChildrenCount report 0.
     */
    private final Map childrenByGroup;
    /**
     * Child name to its stats List; every displayed child needs an entry here, since getChildView
     * reads it without a null check.
     */
    private final Map statsByOpening;

    /**
     * The three visibility flags are read only when a row is inflated, so a recycled row keeps the
     * sections shown or hidden at its inflation.
     */
    private Boolean ecoOn;
    private Boolean coverageOn;
    private Boolean scoreOn;

    /**
     * Both are reloaded on every getChildView call, so a changed piece-set preference shows on the
     * next bind.
     */
    private SharedPreferences prefs;
    private String piecesSet;

    public OpeningListAdapter(Context context, List groupKeys, Map childrenByGroup,
                              Map statsByOpening) {
        this.context = context;
        // Copies are taken, so later changes to the caller's collections do not reach the adapter
        // until a new one is built.
        this.groupKeys = new ArrayList<>(groupKeys);
        this.childrenByGroup = new HashMap<>(childrenByGroup);
        this.statsByOpening = new HashMap<>(statsByOpening);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks up the group's key, then its child list, then the child; getChildView casts the
        // result to String.
        return ((List) childrenByGroup.get(groupKeys.get(groupPosition))).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position inside the group, so the same id appears in every group.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflation, the preference-driven hiding and the row background happen only here, once
        // per new row; everything after runs on every bind, new or recycled.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.opening_record_layout, parent, false);

            LinearLayout ecoLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutECO);
            LinearLayout scoreLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutOverallScore);
            LinearLayout coverageLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutCoverage);

            // All three default to true, so each section shows unless its preference is switched
            // off.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            ecoOn = prefs.getBoolean("layout_eco_on", true);
            coverageOn = prefs.getBoolean("layout_coverage_on", true);
            scoreOn = prefs.getBoolean("layout_score_on", true);

            if (!ecoOn) {
                ecoLayout.setVisibility(View.GONE);
            }
            if (!coverageOn) {
                coverageLayout.setVisibility(View.GONE);
            }
            if (!scoreOn) {
                scoreLayout.setVisibility(View.GONE);
            }

            // Resolves the theme attribute listViewBackgroundColor, following references, and
            // paints the whole row with it.
            TypedValue backgroundColor = new TypedValue();context.getTheme().resolveAttribute(R.attr.listViewBackgroundColor, backgroundColor, true);
            convertView.setBackgroundColor(backgroundColor.data);
        }

        TextView openingNameTextView = (TextView) convertView.findViewById(R.id.openingName);
        // Index 7 above 0 shows the bare name; 0 or less adds a leading star. With index 7 at 0,
        // "b_Sicilian" shows as "*Sicilian".
        if ((Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(7) > 0) {
            openingNameTextView.setText(((String) getChild(groupPosition, childPosition)).substring(2));
        } else {
            openingNameTextView.setText("*" + ((String) getChild(groupPosition, childPosition)).substring(2));
        }

        // Selecting the TextView is what starts marquee scrolling when its ellipsize is set to
        // marquee.
        openingNameTextView.setSelected(true);
        // Index 0 is the score that picks the colour band. Indices 1 and 2 are the wins and losses
        // used for the percentage.
        Integer score = (Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(0);

        TextView scoreTextView = (TextView) convertView.findViewById(R.id.openingScore);

        int percentage;
        int backgroundColorID;
        int wins = (Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(1);
        int losses = (Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(2);
        int games = wins + losses;

        // The games > 0 check prevents division by zero. The integer division truncates: 2 wins and
        // 1 loss give 2*100/3 = 66, shown as "66% (2/3)".
        if (games > 0) {
                percentage = wins * 100 / games;
                scoreTextView.setText(percentage + "% (" + wins + "/" + games + ")");
                // Background shade of the colour mark follows the score band
                backgroundColorID = R.color.custom_score_low;
                // The thresholds step by 3 from 68 to 98. Each later if overwrites the earlier
                // one, so the highest threshold reached wins: a score of 75 ends on
                // custom_green_3. Below 68 the initial value stays. The band follows the stored
                // score at index 0, not percentage.
                if (score.intValue() >= 68) { backgroundColorID = R.color.custom_green_1; }
                if (score.intValue() >= 71) { backgroundColorID = R.color.custom_green_2; }
                if (score.intValue() >= 74) { backgroundColorID = R.color.custom_green_3; }
                if (score.intValue() >= 77) { backgroundColorID = R.color.custom_green_4; }
                if (score.intValue() >= 80) { backgroundColorID = R.color.custom_green_5; }
                if (score.intValue() >= 83) { backgroundColorID = R.color.custom_green_6; }
                if (score.intValue() >= 86) { backgroundColorID = R.color.custom_green_7; }
                if (score.intValue() >= 89) { backgroundColorID = R.color.custom_green_8; }
                if (score.intValue() >= 92) { backgroundColorID = R.color.custom_green_9; }
                if (score.intValue() >= 95) { backgroundColorID = R.color.custom_green_10; }
                if (score.intValue() >= 98) { backgroundColorID = R.color.custom_green_11; }
        } else {
            // With no games the N_A string resource replaces the percentage and the colour mark is
            // made transparent.
            scoreTextView.setText(R.string.N_A);
            backgroundColorID = android.R.color.transparent;
        }

        TextView textViewCoverage = (TextView) convertView.findViewById(R.id.textViewCoverage);

        // Coverage is index 4 over index 5, e.g. 3 of 8 gives 37%. covered is overwritten with the
        // percentage, so the text reads index 4 again for the raw count.
        int covered = (Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(4);
        int sidePositions = (Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(5);

        // Zero side positions would divide by zero, so the N_A string resource is shown instead.
        if (sidePositions > 0) {
            covered = covered * 100 / sidePositions;
            textViewCoverage.setText(covered + "% (" + (Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(4) + "/" + (Integer) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(5) + ")");
        } else {
            textViewCoverage.setText(R.string.N_A);
        }

        TextView textViewECO = (TextView) convertView.findViewById(R.id.textViewECO);

        // Index 6 must hold a String; it is shown as the ECO text.
        textViewECO.setText((String) ((List) statsByOpening.get((String) getChild(groupPosition, childPosition))).get(6));
        textViewECO.setSelected(true);

        View colorMarkView = (View) convertView.findViewById(R.id.viewOpeningColor);
        Resources res = convertView.getResources();
        // backgroundColorID is always set by the branches above: a green band, custom_score_low or
        // transparent.
        int color = res.getColor(backgroundColorID);
        colorMarkView.setBackgroundColor(color);

        Drawable queenIcon;

        // The piece set defaults to "1"; "1" through "4" pick a drawable, and any other value or a
        // null one falls back to the drawable used for "1".
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        piecesSet = prefs.getString("chess_pieces_set", "1");

        // The first two characters of the child name choose the drawable family: "b_" takes
        // chess_qb, anything else chess_qw.
        if (((String) getChild(groupPosition, childPosition)).substring(0, 2).equals("b_")) {
            if (piecesSet != null) {
                switch (piecesSet) {
                    case "1":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qb_45);
                        break;
                    case "2":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qb_29);
                        break;
                    case "3":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qb_28);
                        break;
                    case "4":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qb_50);
                        break;
                    default:
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qb_45);
                }
            } else {
                queenIcon = context.getResources().getDrawable(R.drawable.chess_qb_45);
            }
        } else {
            if (piecesSet != null) {
                switch (piecesSet) {
                    case "1":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qw_45);
                        break;
                    case "2":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qw_29);
                        break;
                    case "3":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qw_28);
                        break;
                    case "4":
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qw_50);
                        break;
                    default:
                        queenIcon = context.getResources().getDrawable(R.drawable.chess_qw_45);
                }
            } else {
                queenIcon = context.getResources().getDrawable(R.drawable.chess_qw_45);
            }
        }

        // setCompoundDrawables draws with the drawable's own bounds, so a 48 dp square is set
        // first; at 320 dpi that is 96 by 96 px.
        queenIcon.setBounds(0, 0, (int) DisplayUtils.dpToPx(48, context), (int) DisplayUtils.dpToPx(48, context));

        openingNameTextView.setCompoundDrawables(queenIcon, null, null, null);

        // The name background is reapplied on every bind, while the row background above is set
        // only on inflation.
        TypedValue backgroundColor = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.listViewBackgroundColor, backgroundColor, true);
        openingNameTextView.setBackgroundColor(backgroundColor.data);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int childrenCount;

        try {
            // A group key with no list gives null, and calling size on it throws; that, or an
            // out-of-range position, is caught and counted as 0 children.
            childrenCount = ((List) childrenByGroup.get(groupKeys.get(groupPosition))).size();
        } catch (Exception e) {
            childrenCount = 0;
        }

        return childrenCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupKeys.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupKeys.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Drops the two-character prefix; a group key shorter than two characters throws here.
        String openingName = ((String) getGroup(groupPosition)).substring(2);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only a missing convertView is inflated; recycled views are rebound below.
            convertView = inflater.inflate(R.layout.on_the_settings_screen_layout, parent, false);
        }

        TextView groupNameTextView = (TextView) convertView.findViewById(R.id.groupName);
        groupNameTextView.setText(openingName);

        int color = context.getResources().getColor(R.color.default_settings_menu_text_color);

        // Tints each compound drawable with the settings text colour; SRC_IN keeps the drawable's
        // shape and replaces its colours.
        Drawable[] drawables = groupNameTextView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                ColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

                drawable.setColorFilter(colorFilter);
            }
        }

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray styledAttributes = context.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});
        // -1 is the fallback colour, which as ARGB is opaque white; recycle returns the array for
        // reuse, so it is not read afterwards.
        int textColor = styledAttributes.getColor(0, -1);
        styledAttributes.recycle();

        groupNameTextView.setTextColor(textColor);
        groupNameTextView.setSelected(true);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be selected, so child clicks reach the list's listeners.
        return true;
    }
}
