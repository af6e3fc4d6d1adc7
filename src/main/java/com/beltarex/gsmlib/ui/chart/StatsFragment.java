/*
 * Shows, for each SIM slot, how the device's time is shared among cells, as a pie chart plus a
 * table. StatsUpdater delivers a ranked cell list per slot to onStatsUpdate, which first sets
 * visibility from the phone-state permission and SIM slot readiness, then refills that slot's list
 * adapter and rebuilds its pie chart. Slots -1 and 0 feed the first SIM section, slot 1 the
 * second. The updater runs only between onResume and onPause, and the show-labels setting on both
 * renderers is refreshed on each resume. The list adapter puts a bold header row at position 0
 * ahead of the cell rows.
 */
package com.beltarex.gsmlib.ui.chart;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarex.gsmlib.app.MonitoringApplication;
import com.beltarex.gsmlib.cellmetrics.RankedCell;
import com.beltarex.gsmlib.charts.StatsListener;
import com.beltarex.gsmlib.charts.StatsUpdater;
import com.beltarex.gsmlib.util.CellInfoUtils;
import com.beltarex.gsmlib.util.SimManager;
import com.beltarex.gsmlib.util.TypefaceCache;
import com.beltarex.gsmsignalmonitoringpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class StatsFragment extends ScreenTrackingFragment implements StatsListener {

    /**
     * Created once in onCreate() and reused. buildChart clears and refills them on every update.
     */
    DefaultRenderer chart1;
    DefaultRenderer chart2;
    /**
     * Created once here; started and given this listener in onResume, stopped and cleared in
     * onPause.
     */
    private StatsUpdater statsLoader;
    RecyclerView sim1List;
    RecyclerView sim2List;
    private View messageContainer;
    ViewGroup sim1Container;
    ViewGroup sim2Container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chart1 = createChart();
        chart2 = createChart();
        statsLoader = new StatsUpdater();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both SIM sections use the same inner layout, so ids such as stats_header and stats_list
        // are looked up inside each container, not in the whole view.
        sim1Container = (ViewGroup) view.findViewById(R.id.stats_widgets_for_sim_1);
        ((TextView) sim1Container.findViewById(R.id.stats_header)).setText(R.string.sim_1);

        VectorDrawableCompat sim1Icon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_sim_1,
                getActivity().getTheme());
        ((TextView) sim1Container.findViewById(R.id.stats_header)).setCompoundDrawablesWithIntrinsicBounds(sim1Icon,
                null, null, null);
        sim1List = (RecyclerView) sim1Container.findViewById(R.id.stats_list);
        sim1List.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each section gets its own adapter; onStatsUpdate casts getAdapter() back to StatsAdapter
        // to refill it.
        sim1List.setAdapter(new StatsAdapter());

        sim2Container = (ViewGroup) view.findViewById(R.id.stats_widgets_for_sim_2);
        ((TextView) sim2Container.findViewById(R.id.stats_header)).setText(R.string.sim_2);
        VectorDrawableCompat sim2Icon = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_sim_2,
                getActivity().getTheme());
        ((TextView) sim2Container.findViewById(R.id.stats_header)).setCompoundDrawablesWithIntrinsicBounds(sim2Icon,
                null, null, null);
        sim2List = (RecyclerView) sim2Container.findViewById(R.id.stats_list);
        sim2List.setLayoutManager(new LinearLayoutManager(getContext()));
        sim2List.setAdapter(new StatsAdapter());

        messageContainer = view.findViewById(R.id.message_container);
        TextView messageTextView = (TextView) view.findViewById(R.id.message_text_view);
        // The message view here only ever explains the missing phone-state permission, and its
        // arrow is always hidden on this screen.
        messageTextView.setText(R.string.msg_no_telephony_permission);
        messageTextView.setTypeface(TypefaceCache.getTypeface());
        view.findViewById(R.id.message_arrow).setVisibility(View.GONE);

        // This screen has no export, so the shared action bar save button that SpeedChartFragment
        // shows is hidden and its listener removed.
        hideSaveAction();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Adapters are detached before the lists are dropped, since the fragment instance outlives
        // its view.
        sim1List.setAdapter(null);
        sim1List = null;
        sim2List.setAdapter(null);
        sim2List = null;
        sim1Container = null;
        sim2Container = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Apply current UI preferences and attach to the updater to receive the new data
        boolean showLabels = MonitoringApplication.getPreferences().isDisplayChartValues();
        // The show-values option is read on every onResume(), so a changed preference applies when the
        // screen returns.
        chart1.setShowLabels(showLabels);
        chart2.setShowLabels(showLabels);

        // The updater is started and the listener attached here, undone in onPause.
        statsLoader.start();
        statsLoader.setListener(this);

        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                MonitoringApplication.getInstance(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // Visibility is set from the permission at resume, and onStatsUpdate checks again on each
        // update, so the screen follows a permission change while it stays open.
        setViewVisible(messageContainer, !hasPermission);
        setViewVisible(sim1Container, hasPermission);
        setViewVisible(sim2Container, hasPermission);
    }

    @Override
    public void onPause() {
        super.onPause();
        statsLoader.stop();
        statsLoader.clearListener();
    }

    private void hideSaveAction() {
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        View saveButton = activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_save);
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(null);
    }

    @Override
    public void onStatsUpdate(int slot, List<RankedCell> rankedCells) {
        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                MonitoringApplication.getInstance(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (hasPermission) {
            setViewVisible(messageContainer, false);
            SimManager simManager = SimManager.getInstance();
            // With a single SIM only the first section shows, without its header; its own
            // visibility is left as onResume set it.
            if (!simManager.hasDualSim()) {
                setViewVisible(sim1Container.findViewById(R.id.stats_header), false);
                setViewVisible(sim2Container, false);
            } else {
                boolean slot1Ready = simManager.isSlotReady(0);
                boolean slot2Ready = simManager.isSlotReady(1);
                // Both slots not ready: the first section shows without a header and the second is
                // hidden. With only slot 1 ready, for example, the first section shows with its
                // header and the second is hidden.
                if (!slot1Ready && !slot2Ready) {
                    setViewVisible(sim1Container.findViewById(R.id.stats_header), false);
                    setViewVisible(sim1Container, true);
                    setViewVisible(sim2Container, false);
                } else {
                    if (slot1Ready) {
                        setViewVisible(sim1Container.findViewById(R.id.stats_header), true);
                        setViewVisible(sim1Container, true);
                    } else {
                        setViewVisible(sim1Container, false);
                    }
                    if (slot2Ready) {
                        setViewVisible(sim2Container.findViewById(R.id.stats_header), true);
                        setViewVisible(sim2Container, true);
                    } else {
                        setViewVisible(sim2Container, false);
                    }
                }
            }
            // Slot -1 falls through to the first section like slot 0; any other slot value changes
            // visibility but no data.
            switch (slot) {
                case -1:
                case 0:
                    StatsAdapter adapter1 = ( StatsAdapter) sim1List.getAdapter();
                    adapter1.setItems(rankedCells);
                    adapter1.notifyDataSetChanged();

                    ViewGroup chartContainer1 = (ViewGroup) sim1Container.findViewById(R.id.stats_chart_container);
                    chartContainer1.removeAllViews();
                    // chart1 is reused, so buildChart replaces its series renderers on every
                    // update for this slot.
                    chartContainer1.addView(buildChart(rankedCells, chart1));
                    break;
                case 1:
                    StatsAdapter adapter2 = ( StatsAdapter) sim2List.getAdapter();
                    adapter2.setItems(rankedCells);
                    adapter2.notifyDataSetChanged();

                    ViewGroup chartContainer2 = (ViewGroup) sim2Container.findViewById(R.id.stats_chart_container);
                    chartContainer2.removeAllViews();
                    chartContainer2.addView(buildChart(rankedCells, chart2));
                    break;
            }
        } else {
            setViewVisible(messageContainer, true);
            setViewVisible(sim1Container, false);
            setViewVisible(sim2Container, false);
        }
    }

    private DefaultRenderer createChart() {
        // Zoom, pan and legend are off and values are not drawn; label visibility is set
        // separately on each resume.
        DefaultRenderer renderer = new DefaultRenderer();
        renderer.setTextTypeface(TypefaceCache.getTypeface());
        renderer.setLabelsColor(Color.WHITE);
        renderer.setApplyBackgroundColor(true);
        renderer.setExternalZoomEnabled(false);
        renderer.setZoomButtonsVisible(false);
        renderer.setZoomEnabled(false);
        renderer.setPanEnabled(false);
        renderer.setDisplayValues(false);
        renderer.setAntialiasing(true);
        // The dimension is cast to int and back to float, dropping its fraction, e.g. 13.5 becomes
        // 13.0.
        renderer.setLabelsTextSize((float) (int) getResources().getDimension(R.dimen.text_size_small));
        renderer.setShowLegend( false);
        renderer.setInScroll(true);
        return renderer;
    }

    /**
     * One series renderer is added per cell in the same order as the series entries, so the i-th
     * slice takes the i-th cell's colour. An empty list yields a chart with no slices.
     */
    GraphicalView buildChart(List<RankedCell> rankedCells, DefaultRenderer renderer) {

        CategorySeries series = new CategorySeries(getContext().getString(R.string.stats_title));
        renderer.removeAllRenderers();
        for (RankedCell rankedCell : rankedCells) {
            double share = rankedCell.share;
            SimpleSeriesRenderer simpleSeriesRenderer = new SimpleSeriesRenderer();
            simpleSeriesRenderer.setColor(rankedCell.color);
            renderer.addSeriesRenderer(simpleSeriesRenderer);
            // The label uses the default locale, e.g. a share of 37.46 gives "37.5%", or "37,5%"
            // where the comma is the decimal mark.
            series.add(String.format(Locale.getDefault(), "%.1f%%", share), share);
        }
        return ChartFactory.getPieChartView(getContext(), series, renderer);
    }

    void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private class StatsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<RankedCell> items = new ArrayList<>();

        StatsAdapter() {
        }

        void setItems(List<RankedCell> rankedCells) {
            // The caller's list is stored by reference, and the caller must notify the adapter
            // afterwards, as onStatsUpdate does.
            items = rankedCells;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header (type 0); every later position is a cell row (type 1).
            return position == 0 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    final View itemViewHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stats_header,
                            parent, false);
                    return new HeaderViewHolder(itemViewHeader);
                case 1:
                    final View itemViewRow = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_stats_row,
                            parent, false);
                    return new RowViewHolder(itemViewRow);
            }
            // Reached only for a type other than 0 or 1, which getItemViewType never returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The header takes its texts from its layout, so only rows are bound; the hex
            // preference is read on each bind, so a change shows as rows rebind.
            if (position != 0) {
                boolean hexFormat = MonitoringApplication.getPreferences().isHexFormat();
                RankedCell item = getItem(position);
                RowViewHolder itemViewHolder = (RowViewHolder) viewHolder;
                itemViewHolder.bind(item, hexFormat);
            }
        }

        @Override
        public int getItemCount() {
            // One extra for the header, so an empty list still shows the header row.
            return items.size() + 1;
        }

        RankedCell getItem(int position) {
            // Positions are shifted by the header, e.g. position 1 maps to items.get(0).
            return position == 0 ? null : items.get(position - 1);
        }

        class RowViewHolder extends RecyclerView.ViewHolder {

            final TextView cellId;
            final TextView cellUsage;
            final TextView strengthMin;
            final TextView strengthMax;

            RowViewHolder(View itemView) {
                super(itemView);
                cellId = (TextView) itemView.findViewById(R.id.stats_cid);
                cellUsage = (TextView) itemView.findViewById(R.id.stats_cell_usage);
                strengthMin = (TextView) itemView.findViewById(R.id.stats_strength_min);
                strengthMax = (TextView) itemView.findViewById(R.id.stats_strength_max);

                Typeface typeface = TypefaceCache.getTypeface();
                cellId.setTypeface(typeface, Typeface.NORMAL);
                cellUsage.setTypeface(typeface, Typeface.NORMAL);
                strengthMin.setTypeface(typeface, Typeface.NORMAL);
                strengthMax.setTypeface(typeface, Typeface.NORMAL);
            }

            void bind(RankedCell item, boolean hexFormat) {

                // The cell id is formatted by category, in hex or decimal per the preference.
                cellId.setText(CellInfoUtils.formatCellValue(item.cid, item.category, hexFormat));
                // The same value colours the cell's slice in the chart
                cellId.setTextColor(item.color);
                // Same format as the chart labels, e.g. a share of 37.46 shows as "37.5%".
                cellUsage.setText(String.format(Locale.getDefault(), "%.1f%%", item.share));
                // These two columns show the cell's weakest and strongest signal as plain integers.
                strengthMin.setText(String.format(Locale.getDefault(), "%d", item.minStrength));
                strengthMax.setText(String.format(Locale.getDefault(), "%d", item.maxStrength));
            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            final TextView cellId;
            final TextView cellUsage;
            final TextView strengthMin;
            final TextView strengthMax;

            HeaderViewHolder(View itemView) {
                super(itemView);
                cellId = (TextView) itemView.findViewById(R.id.stats_cid);
                cellUsage = (TextView) itemView.findViewById(R.id.stats_cell_usage);
                strengthMin = (TextView) itemView.findViewById(R.id.stats_strength_min);
                strengthMax = (TextView) itemView.findViewById(R.id.stats_strength_max);

                Typeface typeface = TypefaceCache.getTypeface();
                // Header columns use the same typeface as rows but bold; their texts come from the
                // header layout.
                cellId.setTypeface(typeface, Typeface.BOLD);
                cellUsage.setTypeface(typeface, Typeface.BOLD);
                strengthMin.setTypeface(typeface, Typeface.BOLD);
                strengthMax.setTypeface(typeface, Typeface.BOLD);
            }

        }

    }

}
