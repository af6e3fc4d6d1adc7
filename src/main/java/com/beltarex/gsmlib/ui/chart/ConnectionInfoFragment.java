/*
 * Shows the connection details of up to two SIM slots. For each slot it shows the service status,
 * the operator name and logo with the operator code split into MCC and MNC, the network type, a
 * bar coloured by roaming, and a table of up to nine cells. onViewCreated inflates the same
 * per-SIM layout into two containers and leaves both hidden. They become visible only when
 * refreshConnectionInfo runs, which is driven by service-state callbacks and slot callbacks
 * registered from onResume to onPause. onSlotsChanged stores three monitors in fields. bindSlots
 * then chooses a monitor for each container from SIM readiness, and bindSimInfo fills the
 * container through the show methods and bindCellRow.
 */
package com.beltarex.gsmlib.ui.chart;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltarex.gsmlib.ui.views.StrengthBar;

/**
 * Receives service-state changes through the overridden parent callback and per-slot monitors
 * through SlotListener; both paths end in refreshConnectionInfo.
 */
public class ConnectionInfoFragment extends com.beltarex.gsmlib.ui.chart.ServiceStatusFragment implements com.beltarex.gsmlib.cellinfo.SimSlotMonitor.SlotListener {

  /**
   * Parent of both SIM containers. It is hidden whenever the service state is anything other than
   * ServiceOn.
   */
  private View connectionWidgetsContainer;
  /**
   * This class only ever hides it, on every refresh, so it disappears after the first callback of
   * either kind.
   */
  private View progressBar;
  /**
   * Each container holds one inflated copy of the per-SIM layout. All findViewById lookups in the
   * show methods are scoped to the container, so the two copies never clash.
   */
  private ViewGroup sim1Container;
  private ViewGroup sim2Container;

  private VectorDrawableCompat crownIcon;
  /**
   * The slot 0 and slot 1 monitors from the latest onSlotsChanged. They stay null until that
   * callback arrives, and bindSimInfo hides a container whose monitor is null.
   */
  private com.beltarex.gsmlib.cellinfo.CellInfoMonitor sim1Info;
  private com.beltarex.gsmlib.cellinfo.CellInfoMonitor sim2Info;
  /**
   * The monitor passed as defaultMonitor. It is shown in the first container only when neither
   * slot is ready.
   */
  private com.beltarex.gsmlib.cellinfo.CellInfoMonitor unavailableInfo;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment returns the view and the system attaches it to
    // the container.
    return inflater.inflate(com.beltarex.gsmsignalmonitoringpro.R.layout.fragment_connection, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The icon is loaded with each view and shared by every cell row across both containers.
    crownIcon = VectorDrawableCompat.create(getContext().getResources(), com.beltarex.gsmsignalmonitoringpro.R.drawable.ic_crown, getActivity().getTheme());
    connectionWidgetsContainer = view.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_widgets_container);
    progressBar = view.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.progressBar);

    // Create SIM containers with content
    android.view.LayoutInflater inflaterForSlots = android.view.LayoutInflater.from(getContext());

    // The cast is required because setupSimContainer inflates children into this view and later
    // code searches it as a group.
    sim1Container = (ViewGroup) view.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim1_container);
    setupSimContainer(sim1Container, com.beltarex.gsmsignalmonitoringpro.R.string.sim_1, com.beltarex.gsmsignalmonitoringpro.R.drawable.ic_sim_1, inflaterForSlots);

    sim2Container = (ViewGroup) view.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim2_container);
    setupSimContainer(sim2Container, com.beltarex.gsmsignalmonitoringpro.R.string.sim_2, com.beltarex.gsmsignalmonitoringpro.R.drawable.ic_sim_2, inflaterForSlots);

    // Runs last, once the view exists. It expects the host to be an AppCompatActivity whose
    // support action bar has a custom view containing the save button.
    hideSaveAction();
  }

  @Override
  public void onDestroyView() {
    // Drops view references once the hierarchy is destroyed. Listeners are already removed in
    // onPause, which runs before this, so refreshes do not normally reach these fields after they
    // become null.
    super.onDestroyView();
    sim1Container = null;
    sim2Container = null;
    progressBar = null;
    connectionWidgetsContainer = null;
    crownIcon = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // From here until onPause, either listener can trigger refreshConnectionInfo. The slot fields
    // may still be null on the first service callback.
    com.beltarex.gsmlib.app.MonitoringApplication.getInstance().addServiceListener(this);
    com.beltarex.gsmlib.app.MonitoringApplication.getSignalMonitor().addListener(this);
  }

  @Override
  public void onPause() {
    // Listeners are removed in the reverse order of their registration in onResume(), so every addition
    // there is undone here.
    com.beltarex.gsmlib.app.MonitoringApplication.getSignalMonitor().removeListener(this);
    com.beltarex.gsmlib.app.MonitoringApplication.getInstance().removeServiceListener(this);
    super.onPause();
  }

  private void hideSaveAction() {
    // Hide the action bar's save button on this tab
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    // Each call in this chain is dereferenced without a check, so a missing action bar or custom
    // view throws here.
    View save = activity.getSupportActionBar().getCustomView().findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.action_bar_save);
    save.setVisibility(View.GONE);
    // The listener is cleared as well as the view hidden, so this tab leaves no click handler on
    // the button.
    save.setOnClickListener(null);
  }

  @Override
  public void onServiceStateChanged(com.beltarex.gsmlib.service.MonitoringServiceState state) {
    // The parent handles the new state first. The refresh then reads the state again from the
    // application rather than using the argument.
    super.onServiceStateChanged(state);
    refreshConnectionInfo();
  }

  // SlotListener
  @Override
  public void onSlotsChanged(com.beltarex.gsmlib.cellinfo.CellInfoMonitor slot0Monitor, com.beltarex.gsmlib.cellinfo.CellInfoMonitor slot1Monitor, com.beltarex.gsmlib.cellinfo.CellInfoMonitor defaultMonitor) {
    // All three monitors are stored before the refresh, so bindSlots always sees the set from a
    // single callback.
    sim1Info = slot0Monitor;
    sim2Info = slot1Monitor;
    unavailableInfo = defaultMonitor;
    refreshConnectionInfo();
  }

  private void refreshConnectionInfo() {
    // Hiding is harmless when the bar is already gone or null, so this can run on every refresh.
    setViewVisible(progressBar, false);

    com.beltarex.gsmlib.service.MonitoringServiceState serviceState = com.beltarex.gsmlib.app.MonitoringApplication.getInstance().getServiceState();
    // Only ServiceOn binds data. Any other state hides the whole widget area and leaves the
    // previous content in place behind it, without binding again.
    if (serviceState == com.beltarex.gsmlib.service.MonitoringServiceState.ServiceOn) {
      setViewVisible(connectionWidgetsContainer, true);
      bindSlots();
    } else {
      setViewVisible(connectionWidgetsContainer, false);
    }
  }

  /**
   * There are three cases: no slot ready, a single-SIM device, and a dual-SIM device with at least
   * one ready slot. In the last case both containers are bound, and bindSimInfo decides for each
   * slot whether to show data, a not-ready notice, or nothing.
   */
  private void bindSlots() {
    // Without a ready slot the first container shows the info not bound to a slot
    if (!com.beltarex.gsmlib.util.SimManager.getInstance().isSlotReady(0) && !com.beltarex.gsmlib.util.SimManager.getInstance().isSlotReady(1)) {
      bindSimInfo(sim1Container, unavailableInfo);
      setViewVisible(sim2Container, false);
    } else if (!com.beltarex.gsmlib.util.SimManager.getInstance().hasDualSim()) {
      bindSimInfo(sim1Container, sim1Info);
      setViewVisible(sim2Container, false);
    } else {
      // Example: a dual-SIM device with slot 0 ready and slot 1 not ready. The first container
      // shows slot 0 data. The second reaches the case 1 branch of bindSimInfo and shows the
      // not-ready notice, because slot 0 is ready.
      bindSimInfo(sim1Container, sim1Info);
      bindSimInfo(sim2Container, sim2Info);
    }
  }

  /**
   * For a null monitor it only hides the container. Otherwise it first sets the header, then
   * chooses one of three branches from the monitor's subId.
   */
  private void bindSimInfo(ViewGroup container, com.beltarex.gsmlib.cellinfo.CellInfoMonitor cellInfoMonitor) {
    if (cellInfoMonitor == null) {
      setViewVisible(container, false);
    } else {

      // The header is set before the branch, so a container showing the not-ready notice still
      // gets the correct header visibility.
      showSimHeader(container);
      // Apart from the -1 sentinel, subId is passed to isSlotReady and matched against 0 and 1 in
      // the switch below, so it is used as a slot index.
      int subId = cellInfoMonitor.getSubId();

      int networkType;
      // A subId of -1 marks a monitor not bound to a slot, so its data is shown without any
      // readiness check. This is how the unavailable info from bindSlots gets displayed.
      if (subId == -1) {
          setViewVisible(container, true);
          // The network type is read once and passed to the type label, the roaming bar, the
          // headers and the rows, so all four agree on the column layout.
          networkType = cellInfoMonitor.getNetworkType();
          showSimStatus(container, cellInfoMonitor);
          showOperatorInfo(container, cellInfoMonitor);
          showNetworkType(container, networkType);
          showRoamingBar(container, cellInfoMonitor, networkType);
          showCellInfoTable(container, cellInfoMonitor);
          showCellTableHeaders(container, networkType);
          showCells(container, cellInfoMonitor, networkType);
      } else if (com.beltarex.gsmlib.util.SimManager.getInstance().isSlotReady(subId)) {
        // The same sequence as the unbound branch, applied to a slot-bound monitor whose slot is
        // ready.
        setViewVisible(container, true);
        networkType = cellInfoMonitor.getNetworkType();
        showSimStatus(container, cellInfoMonitor);
        showOperatorInfo(container, cellInfoMonitor);
        showNetworkType(container, networkType);
        showRoamingBar(container, cellInfoMonitor, networkType);
        showCellInfoTable(container, cellInfoMonitor);
        showCellTableHeaders(container, networkType);
        showCells(container, cellInfoMonitor, networkType);
      } else if (com.beltarex.gsmlib.util.SimManager.getInstance().hasDualSim()) {
        switch (subId) {
          case 0: {
            boolean sim2Ready = com.beltarex.gsmlib.util.SimManager.getInstance().isSlotReady(1);
            if (sim2Ready) {
              setViewVisible(container, true);
              showSimNotReady(container);
            } else {
              setViewVisible(container, false);
            }
            break;
          }
          case 1: {
            boolean sim1Ready = com.beltarex.gsmlib.util.SimManager.getInstance().isSlotReady(0);
            if (sim1Ready) {
              setViewVisible(container, true);
              showSimNotReady(container);
            } else {
              setViewVisible(container, false);
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Replaces the status text and hides the other four sections. Each of these is made visible
   * again by its own show method once the slot becomes ready, so no extra reset is needed.
   */
  private void showSimNotReady(ViewGroup container) {
    String simNotReadyString = getString(com.beltarex.gsmsignalmonitoringpro.R.string.summary_info_status_sim_not_ready);
    ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_status)).setText(simNotReadyString);
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_operator_info_container), false);
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_network_type), false);
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_roaming_bar), false);
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_cell_info_table), false);
  }

  private void showSimHeader(ViewGroup container) {
    com.beltarex.gsmlib.util.SimManager mgr = com.beltarex.gsmlib.util.SimManager.getInstance();
    // The slot title appears only on dual-SIM devices with at least one ready slot. On a
    // single-SIM device the header stays hidden even though setupSimContainer gave it a title.
    boolean visible = mgr.hasDualSim() && (mgr.isSlotReady(0) || mgr.isSlotReady(1));
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_header), visible);
  }

  private void showSimStatus(ViewGroup container, com.beltarex.gsmlib.cellinfo.CellInfoMonitor monitor) {
    android.telephony.ServiceState ss = monitor.getServiceState();
    // A missing ServiceState is treated as out of service, so the resolver always receives a valid
    // state constant.
    int statusRes = com.beltarex.gsmlib.util.StatusStringResolver.getStatusStringRes(ss != null ? ss.getState() : android.telephony.ServiceState.STATE_OUT_OF_SERVICE);
    // A resource id of 0 means the resolver has no string for the state, and the label is set to
    // empty. Otherwise the text is upper-cased using the default locale.
    String statusString = (statusRes != 0) ? getString(statusRes).toUpperCase() : "";
    ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_status)).setText(statusString);
  }

  private void showOperatorInfo(ViewGroup container, com.beltarex.gsmlib.cellinfo.CellInfoMonitor monitor) {
    String operatorName = monitor.getOperatorName();
    String operatorCode = monitor.getOperatorCode();

    // Either a name or a code is enough to show the operator block. With neither, the block is
    // hidden and its old contents are kept.
    boolean hasOperatorInfo = !android.text.TextUtils.isEmpty(operatorName) || !android.text.TextUtils.isEmpty(operatorCode);
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_operator_info_container), hasOperatorInfo);

    if (hasOperatorInfo) {
      ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_operator)).setText(operatorName);

      // The logo is looked up by name first and by code only when the name gives no match. A null
      // result hides the logo view.
      Integer logoResId = com.beltarex.gsmlib.util.OperatorIcons.getIconForName(operatorName);
      if (logoResId == null) {
        logoResId = com.beltarex.gsmlib.util.OperatorIcons.getIconForCode(monitor.getOperatorCode());
      }
      setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_operator_logo), logoResId != null);
      // When no logo is found the resource is 0, which clears any background left from an earlier
      // operator.
      int resId = 0;
      if (logoResId != null) resId = logoResId;
      container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_operator_logo).setBackgroundResource(resId);

      // The first three characters are taken as the MCC and the rest as the MNC. For "310260" this
      // gives "310" and "260". For "31026" the MNC is "26", and exactly three characters give an
      // empty MNC.
      String mcc = !android.text.TextUtils.isEmpty(operatorCode) && operatorCode.length() >= 3 ? operatorCode.substring(0, 3) : null;
      ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_mcc)).setText(mcc);

      // Codes that are empty or shorter than three characters give a null MCC, which the TextView
      // shows as empty, and an empty MNC string.
      String mnc = !android.text.TextUtils.isEmpty(operatorCode) && operatorCode.length() >= 3 ? operatorCode.substring(3) : "";
      ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_mnc)).setText(mnc);
    }
  }

  private void showNetworkType(ViewGroup container, int networkType) {
    String networkTypeName = com.beltarex.gsmlib.util.CellInfoUtils.getNetworkTypeName(networkType);
    ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_network_type)).setText(networkTypeName);
    // A type with no name hides the label rather than showing an empty box.
    boolean nonEmpty = !"".equals(networkTypeName);
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_network_type), nonEmpty);
  }

  private void showRoamingBar(ViewGroup container, com.beltarex.gsmlib.cellinfo.CellInfoMonitor monitor, int networkType) {
    // Visibility depends on whether the network type has a name, not on roaming. The roaming flag
    // only chooses the background, red when roaming and dark grey otherwise.
    String networkTypeName = com.beltarex.gsmlib.util.CellInfoUtils.getNetworkTypeName(networkType);
    if (monitor.isRoaming()) {
      container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_roaming_bar).setBackgroundResource( com.beltarex.gsmsignalmonitoringpro.R.drawable.widget_box_rounded_red );
    } else {
      container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_roaming_bar).setBackgroundResource( com.beltarex.gsmsignalmonitoringpro.R.drawable.widget_box_rounded_dark_grey );
    }

    boolean nonEmpty = !"".equals(networkTypeName);
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_roaming_bar), nonEmpty);
  }

  private void showCellInfoTable(ViewGroup container, com.beltarex.gsmlib.cellinfo.CellInfoMonitor monitor) {
    android.util.SparseArray<com.beltarex.gsmlib.cellinfo.CellSnapshot> cells = monitor.getCurrentCells();
    // The table frame is hidden when the monitor has no cells. showCells still runs afterwards and
    // hides every row.
    boolean hasCells = cells.size() > 0;
    setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_cell_info_table), hasCells);
  }

  private void showCellTableHeaders(ViewGroup container, int networkType) {
    // Categories 0 to 2 show LAC, RNC and RSSI columns, category 4 shows TAC and RSRP, and
    // category 3 shows only the CID and RSSI columns. Any other category matches no case, so the
    // headers keep their previous visibility.
    int category = com.beltarex.gsmlib.util.CellInfoUtils.getNetworkTypeCategory(networkType);
    switch (category) {
      case 0:
      case 1:
      case 2: {
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_lac), true);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_tac), false);

        // This is the same GPRS and EDGE test that bindCellRow uses for the RNC cell, so the
        // header and the rows line up.
        boolean rncVisible = networkType != android.telephony.TelephonyManager.NETWORK_TYPE_GPRS && networkType != android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rnc), rncVisible);

        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rssi), true);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rsrp), false);

        break;
      }
      case 4: {
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_lac), false);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_tac), true);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rnc), false);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rssi), false);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rsrp), true);
        break;
      }
      case 3: {
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_lac), false);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_tac), false);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rnc), false);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rssi), true);
        setViewVisible(container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rsrp), false);
        break;
      }
    }
  }

  /**
   * Copies the sparse array's values into a list and sorts them in reverse natural order. This
   * needs CellSnapshot to be Comparable, and the first row gets the cell that sorts highest.
   */
  private void showCells(ViewGroup container, com.beltarex.gsmlib.cellinfo.CellInfoMonitor monitor, int networkType) {
    android.util.SparseArray<com.beltarex.gsmlib.cellinfo.CellSnapshot> cells = monitor.getCurrentCells();

    java.util.List<com.beltarex.gsmlib.cellinfo.CellSnapshot> sortedCells = new java.util.LinkedList<com.beltarex.gsmlib.cellinfo.CellSnapshot>();
    for (int i = 0; i < cells.size(); ++i) {
      sortedCells.add(cells.valueAt(i));
    }
    java.util.Collections.sort(sortedCells, java.util.Collections.reverseOrder());

    // The preferences are read once for each refresh and passed to every row, not read again per
    // row.
    boolean hexShow = com.beltarex.gsmlib.app.MonitoringApplication.getPreferences().isHexFormat();
    boolean showLocation = com.beltarex.gsmlib.app.MonitoringApplication.getPreferences().isDisplayLocationData();
    boolean filterByAreaCode = com.beltarex.gsmlib.app.MonitoringApplication.getPreferences().isLocationSearchParams();

    // The layout has exactly nine fixed rows. Cells beyond the ninth are not shown, and rows
    // beyond the cell count get null and are hidden. For example, with three cells, rows 0 to 2
    // are bound and rows 3 to 8 are hidden.
    int rowCount = 9;
    for (int i = 0; i < rowCount; ++i) {
      ViewGroup row = null;
      switch (i) {
        case 0: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_0); break;
        case 1: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_1); break;
        case 2: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_2); break;
        case 3: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_3); break;
        case 4: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_4); break;
        case 5: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_5); break;
        case 6: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_6); break;
        case 7: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_7); break;
        case 8: row = (ViewGroup) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_8); break;
      }
      bindCellRow(row, i < sortedCells.size() ? sortedCells.get(i) : null, crownIcon, networkType, hexShow, showLocation, filterByAreaCode);
    }
  }

  /**
   * A null cell only hides the row. Otherwise the fields shown depend on the network-type category
   * and match the headers set by showCellTableHeaders.
   */
  private void bindCellRow(ViewGroup rowView, com.beltarex.gsmlib.cellinfo.CellSnapshot cell, VectorDrawableCompat crownIcon, int networkType, boolean hexShow, boolean showLocation, boolean filterByAreaCode) {
    setViewVisible(rowView, cell != null);
    if (cell != null) {
      int category = com.beltarex.gsmlib.util.CellInfoUtils.getNetworkTypeCategory(networkType);
      int id = cell.getRawCid();
      int areaCode = cell.getAreaCode();
      int rssiAsu = cell.getAsu();

      // The CID text colour is computed from the cell id, not from its signal, so a given cell
      // gets the same colour on each refresh.
      int signalHue = com.beltarex.gsmlib.util.SignalColors.signalHue(id);

      ImageView primaryPointer = (ImageView) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_primary);
      TextView cidView = (TextView) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_cid);
      TextView rncView = (TextView) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_rnc);
      TextView lacView = (TextView) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_lac);
      TextView tacView = (TextView) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_tac);
      StrengthBar rssiStrengthBar = (StrengthBar) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_rssi);
      StrengthBar rsrpStrengthBar = (StrengthBar) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_rsrp);
      TextView locationView = (TextView) rowView.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_location);

      // Setting null for a non-primary cell clears a crown left in this reused row by an earlier
      // cell.
      android.graphics.drawable.Drawable primaryIcon = cell.isPrimary() ? crownIcon : null;
      primaryPointer.setImageDrawable(primaryIcon);
      cidView.setTextColor(signalHue);
      // These are assigned only in the category 0 to 2 branch. The other branches use their own
      // locals.
      int rssiDbm, rssiPercent, signalHueFull;
      String rssiText;
      switch (category) {
        case 0:
        case 1:
        case 2: {
          // An id of -1 marks an unknown cell and is shown as a dash, as is an area code of -1
          // below.
          String formattedCid = (id == -1) ? "-" : com.beltarex.gsmlib.util.CellInfoUtils.formatUnsigned16(id, hexShow);
          cidView.setText(formattedCid);

          if (networkType != android.telephony.TelephonyManager.NETWORK_TYPE_GPRS && networkType != android.telephony.TelephonyManager.NETWORK_TYPE_EDGE) {
            // Only ids above 65535 have a high word to show as the RNC. For example, 70000 is
            // formatted, while 1000 shows a dash.
            String rncString = id > 65535 ? com.beltarex.gsmlib.util.CellInfoUtils.formatHighWord16(id, hexShow) : "-";
            rncView.setText(rncString);
            rncView.setVisibility(android.view.View.VISIBLE);
          } else {
            rncView.setVisibility(android.view.View.GONE);
          }

          String formattedLac = (areaCode == -1) ? "-" : com.beltarex.gsmlib.util.CellInfoUtils.formatValue(areaCode, hexShow);
          lacView.setText(formattedLac);
          lacView.setVisibility(android.view.View.VISIBLE);
          tacView.setVisibility(android.view.View.GONE);

          rssiStrengthBar.setVisibility(android.view.View.VISIBLE);
          rssiDbm = com.beltarex.gsmlib.util.CellInfoUtils.asuToDbm(rssiAsu);
          rssiPercent = com.beltarex.gsmlib.util.CellInfoUtils.asuToPercent(rssiAsu);
          signalHueFull = com.beltarex.gsmlib.util.SignalColors.signalHueFull(rssiAsu);

          // A dBm result of 0 is treated as no reading and shown as a dash, while the bar still
          // receives the computed percent and colour.
          rssiText = rssiDbm == 0 ? "-" : Integer.toString(rssiDbm);
          rssiStrengthBar.updateBar(rssiText, signalHueFull, rssiPercent);
          rsrpStrengthBar.setVisibility(android.view.View.GONE);
          break;
        }
        case 4: {
          String pciString = (id == -1) ? "-" : com.beltarex.gsmlib.util.CellInfoUtils.formatPair(id, hexShow);
          cidView.setText(pciString);
          rncView.setVisibility(android.view.View.GONE);
          lacView.setVisibility(android.view.View.GONE);
          String tacDisplay = (areaCode == -1) ? "-" : com.beltarex.gsmlib.util.CellInfoUtils.formatHex(areaCode, hexShow);
          tacView.setText(tacDisplay);
          tacView.setVisibility(android.view.View.VISIBLE);

          rssiStrengthBar.setVisibility(android.view.View.GONE);
          int rsrp = cell.getRsrp();
          int rsrpPercent = com.beltarex.gsmlib.util.CellInfoUtils.rsrpToPercent(rsrp);
          int rsrpHue = com.beltarex.gsmlib.util.SignalColors.signalColorFromRsrp(rsrp);
          // Integer.MAX_VALUE marks a missing RSRP and is shown as a dash. The percent and colour
          // are still computed from that value.
          String rsrpString = rsrp == Integer.MAX_VALUE ? "-" : Integer.toString(rsrp);
          rsrpStrengthBar.updateBar(rsrpString, rsrpHue, rsrpPercent);
          rsrpStrengthBar.setVisibility(android.view.View.VISIBLE);
          break;
        }
        case 3: {
          String baseStationString = (id == -1) ? "-" : com.beltarex.gsmlib.util.CellInfoUtils.formatInt(id, hexShow);
          cidView.setText(baseStationString);
          rncView.setVisibility(android.view.View.GONE);
          lacView.setVisibility(android.view.View.GONE);
          tacView.setVisibility(android.view.View.GONE);

          rssiStrengthBar.setVisibility(android.view.View.VISIBLE);
          // The text shows the sanitized value, while the percent and colour are computed from the
          // raw value. A sanitized value of 0 is shown as a dash.
          int asu = com.beltarex.gsmlib.util.CellInfoUtils.sanitizeSignal(rssiAsu);
          int dbmPercent = com.beltarex.gsmlib.util.CellInfoUtils.dbmToPercent(rssiAsu);
          int dbmHueColor = com.beltarex.gsmlib.util.SignalColors.signalColorDiscrete(rssiAsu);
          String asuText = asu == 0 ? "-" : Integer.toString(asu);
          rssiStrengthBar.updateBar(asuText, dbmHueColor, dbmPercent);
          rsrpStrengthBar.setVisibility(android.view.View.GONE);
          break;
        }
      }

      // When enabled, each visible row triggers a lookup by cell id and area code, with the
      // area-code filter flag from preferences. A null result hides the location line.
      if (showLocation) {
        String locationData = com.beltarex.gsmlib.database.LocationTable.findLocationCellData(id, areaCode, filterByAreaCode);
        if (locationData != null) {
          locationView.setVisibility(android.view.View.VISIBLE);
          locationView.setText(locationData);
        } else {
          locationView.setVisibility(android.view.View.GONE);
        }
      } else {
        locationView.setVisibility(android.view.View.GONE);
      }
    }
  }

  /**
   * Clearing first ensures the container holds exactly one copy of the per-SIM layout before it is
   * inflated and attached.
   */
  private void setupSimContainer(ViewGroup container, int titleStringRes, int imageRes, android.view.LayoutInflater inflater) {
    container.removeAllViews();

    inflater.inflate(com.beltarex.gsmsignalmonitoringpro.R.layout.connection_info_for_sim, container, true);

    // Typefaces are applied once here at setup, not on every refresh.
    applyTypefaces(container);

    ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_header)).setText(titleStringRes);
    VectorDrawableCompat simIcon = VectorDrawableCompat.create(getActivity().getResources(), imageRes, getActivity().getTheme());
    ((TextView) container.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_header)).setCompoundDrawablesWithIntrinsicBounds(simIcon, null, null, null);
    // Starts hidden. Only bindSlots, through bindSimInfo, makes the container visible.
    container.setVisibility(android.view.View.GONE);
  }

  /**
   * Ignores null so that fields cleared in onDestroyView and ids absent from a layout do not
   * throw. GONE also removes the view from the layout, unlike INVISIBLE.
   */
  private void setViewVisible(View view, boolean visible) {
    if (view != null) {
      view.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }
  }

  /**
   * One shared typeface is used throughout. Status and operator labels keep normal weight, while
   * table headers and cell values are bold, except the location line.
   */
  private void applyTypefaces(ViewGroup root) {
    Typeface semiBold = com.beltarex.gsmlib.util.TypefaceCache.getTypeface();

    setTextStyle((TextView) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_status_label), semiBold, false);
    setTextStyle((TextView) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_operator_label), semiBold, false);
    setTextStyle((TextView) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_mcc_label), semiBold, false);
    setTextStyle((TextView) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_mnc_label), semiBold, false);
    setTextStyle((TextView) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_network_type), semiBold, false);
    setTextStyle((TextView) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_roaming_bar), semiBold, false);

    ViewGroup header = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_header);
    applyHeaderTypeface(header, semiBold);

    // These are the same nine row ids that showCells binds, so every row it can show is already
    // styled.
    for (int index = 0; index < 9; ++index) {
      ViewGroup row = null;
      switch (index) {
        case 0: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_0); break;
        case 1: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_1); break;
        case 2: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_2); break;
        case 3: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_3); break;
        case 4: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_4); break;
        case 5: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_5); break;
        case 6: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_6); break;
        case 7: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_7); break;
        case 8: row = (ViewGroup) root.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.cells_info_row_8); break;
      }
      applyRowTypeface(row, semiBold);
    }
  }

  private void applyHeaderTypeface(ViewGroup header, Typeface semiBold) {
    setTextStyle((TextView) header.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_cid), semiBold, true);
    setTextStyle((TextView) header.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rnc), semiBold, true);
    setTextStyle((TextView) header.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_lac), semiBold, true);
    setTextStyle((TextView) header.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_tac), semiBold, true);
    setTextStyle((TextView) header.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rsrp), semiBold, true);
    setTextStyle((TextView) header.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_header_rssi), semiBold, true);
  }

  private void applyRowTypeface(ViewGroup row, Typeface semiBold) {
    setTextStyle((TextView) row.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_cid), semiBold, true);
    setTextStyle((TextView) row.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_rnc), semiBold, true);
    setTextStyle((TextView) row.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_lac), semiBold, true);
    setTextStyle((TextView) row.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_tac), semiBold, true);
    setTextStyle((TextView) row.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_rsrp), semiBold, true);
    setTextStyle((TextView) row.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_rssi), semiBold, true);
    setTextStyle((TextView) row.findViewById(com.beltarex.gsmsignalmonitoringpro.R.id.connection_info_for_sim_table_row_location), semiBold, false);
  }

  /**
   * A null view is skipped, so ids missing from a row or header are ignored.
   */
  private void setTextStyle(TextView textView, Typeface typeface, boolean bold) {
    if (textView != null) {
      textView.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL);
    }
  }

}
