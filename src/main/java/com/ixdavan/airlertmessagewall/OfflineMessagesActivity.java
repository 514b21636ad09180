/*
 * Shows the saved offline messages. Each bindOfflineList call loads the merged feed, SMS-inbox and
 * pasted rows, hands them to the alert coordinator, narrows them through SavedMessagesPolicy, then
 * applies the typed search inside OfflineListAdapter. Tapping a row stores its acknowledgement in
 * prefs; when the row resolves to a hub, it also posts or queues that acknowledgement for the
 * portal, parking the row in pendingHubAckForPhone during a phone-number permission request.
 * Switches, dialogs and the two spinners write preferences and then rebind. Each bind rebuilds
 * both spinners when present, with guard flags so that selections set by code don't write prefs
 * back. A gate card, shown when launched with EXTRA_OFFLINE_GATE or when there is no internet, is
 * refreshed every second between onResume and onPause, and an SMS receiver registered between
 * onStart and onStop triggers a debounced rebind.
 */
package com.ixdavan.airlertmessagewall;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Offline saved-messages list - search, acknowledge on tap, offline gate card.
 * <ul>
 *   <li><b>Merge SMS</b> - optional Messages inbox lines (sender number list in prefs).</li>
 *   <li><b>Feed &amp; SMS filter</b> - all hubs or one hub, feed with SMS or feed only, or SMS paste only.</li>
 *   <li><b>Ignore row</b> - pick a row to ignore by stable id, or clear all ignores.</li>
 *   <li><b>Focus / cloud (toolbar menu)</b> - hide the settings panels; upload/download saved-messages settings to the portal (login).</li>
 *   <li><b>Gate statistics</b> - offline elapsed time and 7-day open counts on the gate card.</li>
 * </ul>
 * Paste from SMS lists the saved sender numbers (or a default) to tag the pasted message.
 */
public class OfflineMessagesActivity extends AppCompatActivity {

    /**
     * Boolean intent extra; when true, applyGateVisibility shows the gate card even while the
     * device has internet.
     */
    public static final String EXTRA_OFFLINE_GATE = "airlert_offline_gate";

    /**
     * Cap on row entries in the ignore spinner, counted apart from the none and clear entries;
     * rows past it are not offered until earlier ones are ignored or filtered out.
     */
    private static final int IGNORE_SPINNER_MAX_ROWS = 80;

    /**
     * Kind of ignore-spinner entry: NONE is the inert first entry, CLEAR removes every ignore, and
     * ROW ignores one row by its stable id.
     */
    private enum IgnorePickKind {
        NONE,
        CLEAR,
        ROW
    }

    /**
     * Main-looper handler shared by the one-second gate tick and the debounced SMS rebind, so both
     * run on the UI thread and can be cancelled with removeCallbacks in onPause and onStop.
     */
    private final Handler tickHandler = new Handler(Looper.getMainLooper());
    /**
     * Debounced rebind posted by smsReceiver; the finishing check stops a delayed run from
     * rebinding an activity that is already closing.
     */
    private final Runnable smsDebouncedBind =
            () -> {
                if (isFinishing()) {
                    return;
                }
                bindOfflineList();
            };
    /**
     * Self-reposting tick: each run refreshes the gate labels and schedules the next run 1000 ms
     * later, so the loop continues until onPause removes it.
     */
    private final Runnable gateTick =
            new Runnable() {
                @Override
                public void run() {
                    refreshGateLabels();
                    tickHandler.postDelayed(this, 1000L);
                }
            };

    /**
     * Handles incoming SMS broadcasts while registered; it does nothing when both SMS merge and
     * the new-message chime are off, since a new SMS then changes nothing shown or sounded here.
     */
    private final BroadcastReceiver smsReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!OfflineSmsPrefs.isMergeEnabled(OfflineMessagesActivity.this)
                            && !OfflineSavedAlertsPrefs.isChimeForNewEnabled(OfflineMessagesActivity.this)) {
                        return;
                    }
                    // Removing and then re-posting collapses a burst into one rebind 750 ms after
                    // the last message: SMS arriving at 0, 200 and 400 ms give a single bind at
                    // about 1150 ms.
                    tickHandler.removeCallbacks(smsDebouncedBind);
                    tickHandler.postDelayed(smsDebouncedBind, 750L);
                }
            };

    private View gateCard;
    private TextView gateTitle;
    private TextView gateDetail;
    private TextView gateWhatWorks;
    private TextView gateElapsed;
    private TextView gateStats;
    private ListView listView;
    private TextView emptyView;
    private EditText searchView;

    /**
     * Created on the first bind that has rows and kept afterwards; later binds swap its data
     * through replaceData.
     */
    private OfflineListAdapter listAdapter;
    /**
     * Ensures the search TextWatcher is added only once, since a second watcher would run every
     * filter twice.
     */
    private boolean searchListenerAttached;

    private SwitchCompat smsSwitch;
    private SwitchCompat chimeSwitch;
    private SwitchCompat chimeRepeatSwitch;
    private SwitchCompat speakerSwitch;
    private Spinner comboSpinner;
    private Spinner ignoreSpinner;
    /**
     * Container of the settings panels, hidden or shown by the focus menu toggle through
     * applyFocusVisibility.
     */
    private View settingsBundle;

    /** True while the settings bundle is hidden via the focus menu item. */
    private boolean focusSettingsHidden;

    /**
     * Result of the READ_SMS request started by the merge switch. The switch was set off before
     * asking, so a grant turns merge on, checks the switch and rebinds, while a denial stores
     * merge off and explains with a toast.
     */
    private final ActivityResultLauncher<String> readSmsPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        if (smsSwitch == null) {
                            return;
                        }
                        if (granted) {
                            OfflineSmsPrefs.setMergeEnabled(this, true);
                            smsSwitch.setChecked(true);
                            bindOfflineList();
                        } else {
                            OfflineSmsPrefs.setMergeEnabled(this, false);
                            smsSwitch.setChecked(false);
                            Toast.makeText(
                                            this,
                                            R.string.offline_sms_permission_denied,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

    /**
     * Launched by requestReceiveSmsIfNeeded when the new-message chime is turned on; a grant only
     * matters from the next onStart.
     */
    private final ActivityResultLauncher<String> receiveSmsPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        /* Nothing to do here; the SMS receiver is registered in onStart when granted. */
                    });

    /**
     * Row whose hub acknowledgement is waiting for the phone-number permission result; only one is
     * held, so a second tap before the result replaces the first.
     */
    private OfflineRow pendingHubAckForPhone;

    /**
     * The parked row is posted whether the permission was granted or denied, with whatever number
     * DeviceMsisdnHelper returns at that point, and the pending queue is flushed afterwards.
     */
    private final ActivityResultLauncher<String> phoneNumberPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        // The field is cleared before posting so a later result cannot post the
                        // same row a second time.
                        OfflineRow pending = pendingHubAckForPhone;
                        pendingHubAckForPhone = null;
                        if (pending != null) {
                            SavedMessageHubResolver.Resolved res =
                                    SavedMessageHubResolver.resolve(this, pending);
                            // Rows that resolve to no positive hub id are not sent, matching the
                            // check in syncHubAckForPortal.
                            if (res.hubId > 0) {
                                String msisdn = DeviceMsisdnHelper.getLine1IfPermitted(this);
                                PortalNurseUiLogClient.postOrQueue(
                                        this,
                                        res.hubId,
                                        pending.stableId,
                                        res.hubDisplay,
                                        pending.body,
                                        pending.when,
                                        pending.feedDataId,
                                        msisdn,
                                        true);
                            }
                        }
                        // Flushes even when nothing was parked, giving acknowledgements queued
                        // earlier another send attempt.
                        flushHubAcksInBackground();
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any code reads combo prefs, so the first bind's spinner and policy filter
        // see the migrated mode and hub.
        OfflineSavedComboPrefs.migrateFromLegacyHubFilterIfNeeded(this);
        setContentView(R.layout.activity_offline_messages);
        Toolbar toolbar = findViewById(R.id.offline_messages_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.offline_messages_title);
        }
        // The toolbar up arrow goes through returnToLiveBoard, like the menu item and back press,
        // so this activity finishes instead of staying on the stack.
        toolbar.setNavigationOnClickListener(v -> returnToLiveBoard());

        gateCard = findViewById(R.id.offline_msgs_connectivity_card);
        gateTitle = findViewById(R.id.offline_gate_title);
        gateDetail = findViewById(R.id.offline_gate_detail);
        gateWhatWorks = findViewById(R.id.offline_gate_what_works);
        gateElapsed = findViewById(R.id.offline_gate_elapsed);
        gateStats = findViewById(R.id.offline_gate_stats);
        listView = findViewById(R.id.offline_messages_list);
        emptyView = findViewById(R.id.offline_messages_empty);
        searchView = findViewById(R.id.offline_messages_search);
        settingsBundle = findViewById(R.id.offline_settings_bundle);
        comboSpinner = findViewById(R.id.offline_saved_combo_spinner);
        ignoreSpinner = findViewById(R.id.offline_saved_ignore_spinner);

        // Gate visibility is set before refreshGateLabels because that method returns early while
        // the card is hidden.
        wireReturnWall();
        wireGateButtons();
        applyGateVisibility();
        refreshGateLabels();
        refreshReturnWallButton();

        // Panels are wired before the first bind so the switches match prefs when the list loads;
        // the item-click handler reads listAdapter at click time, so wiring it before the adapter
        // exists is fine.
        setupSmsPanel();
        setupChimePanel();
        setupListItemAck();
        setupPasteButton();

        // Cached rows are bound first so the list appears without waiting for the network.
        bindOfflineList();
        // Online, the feed archive is fetched for the current filter and the list rebinds when
        // that finishes.
        if (NetworkConnectivityHelper.hasInternet(this)) {
            OfflineFeedArchiver.refreshAsync(this, () -> bindOfflineList());
        }
    }

    private void setupPasteButton() {
        Button paste = findViewById(R.id.offline_paste_sms_btn);
        // Each control here may be absent from the layout, hence the null checks before wiring.
        if (paste != null) {
            paste.setOnClickListener(v -> showPasteFromSmsDialog());
        }
    }

    private void wireReturnWall() {
        Button returnBtn = findViewById(R.id.offline_return_wall_btn);
        if (returnBtn != null) {
            returnBtn.setOnClickListener(
                    v -> {
                        // Reopens the last offline wall kind recorded in SessionPrefs; with none
                        // recorded the tap does nothing.
                        String kind = new SessionPrefs(this).getLastOfflineWallKind();
                        if (kind == null || kind.isEmpty()) {
                            return;
                        }
                        Intent i = new Intent(this, MainActivity.class);
                        i.putExtra(MainActivity.EXTRA_FROM_OFFLINE_GATE, true);
                        i.putExtra(MainActivity.EXTRA_OPEN_OFFLINE_WALL, kind);
                        // REORDER_TO_FRONT with SINGLE_TOP reuses an existing MainActivity instead
                        // of stacking a new one, and that instance receives the extras through
                        // onNewIntent.
                        i.addFlags(
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    });
        }
    }

    /**
     * Open-portal always returns to MainActivity; retry does so only when internet is back, and
     * otherwise shows a toast and stays here.
     */
    private void wireGateButtons() {
        Button openPortal = findViewById(R.id.offline_gate_open_portal);
        if (openPortal != null) {
            openPortal.setOnClickListener(
                    v -> {
                        Intent i = new Intent(this, MainActivity.class);
                        i.putExtra(MainActivity.EXTRA_FROM_OFFLINE_GATE, true);
                        i.addFlags(
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    });
        }
        Button retry = findViewById(R.id.offline_gate_retry);
        if (retry != null) {
            retry.setOnClickListener(
                    v -> {
                        if (NetworkConnectivityHelper.hasInternet(this)) {
                            Intent i = new Intent(this, MainActivity.class);
                            i.putExtra(MainActivity.EXTRA_FROM_OFFLINE_GATE, true);
                            i.addFlags(
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                        } else {
                            Toast.makeText(
                                            this,
                                            R.string.offline_still_no_internet,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // Runs after either branch so the card reflects the connectivity just
                        // checked.
                        refreshGateLabels();
                    });
        }
    }

    /**
     * The merge switch enables SMS inbox merge only when READ_SMS is already granted; otherwise it
     * flips back off and asks, leaving the permission callback to turn merge on.
     */
    private void setupSmsPanel() {
        smsSwitch = findViewById(R.id.offline_sms_enable_switch);
        Button manage = findViewById(R.id.offline_sms_manage_btn);
        if (smsSwitch != null) {
            smsSwitch.setChecked(OfflineSmsPrefs.isMergeEnabled(this));
            smsSwitch.setOnCheckedChangeListener(
                    (btn, checked) -> {
                        if (checked) {
                            if (!SmsInboxMerge.hasReadSmsPermission(this)) {
                                // The listener is still attached, so this setChecked re-enters it
                                // with checked false, which stores merge off and rebinds before
                                // the permission dialog answers.
                                smsSwitch.setChecked(false);
                                readSmsPermissionLauncher.launch(Manifest.permission.READ_SMS);
                                return;
                            }
                            OfflineSmsPrefs.setMergeEnabled(this, true);
                        } else {
                            OfflineSmsPrefs.setMergeEnabled(this, false);
                        }
                        bindOfflineList();
                    });
        }
        if (manage != null) {
            manage.setOnClickListener(v -> showSmsNumbersDialog());
        }
    }

    /**
     * Wires the speaker, new-message chime and repeat-until-acknowledged switches; the repeat
     * switch is only enabled while the chime is on.
     */
    private void setupChimePanel() {
        speakerSwitch = findViewById(R.id.offline_saved_speaker_switch);
        chimeSwitch = findViewById(R.id.offline_saved_chime_switch);
        chimeRepeatSwitch = findViewById(R.id.offline_saved_chime_repeat_switch);

        if (speakerSwitch != null) {
            speakerSwitch.setChecked(OfflineSavedMessagesSpeakerPrefs.isSpeakerOn(this));
            speakerSwitch.setOnCheckedChangeListener(
                    (btn, checked) -> {
                        OfflineSavedMessagesSpeakerPrefs.setSpeakerOn(this, checked);
                        if (!checked) {
                            // Turning the speaker off silences any chime now playing and stops the
                            // repeat service.
                            SavedListChime.stopAll(this);
                            SavedListRepeatForegroundService.stopNow(this);
                        }
                    });
        }
        if (chimeSwitch != null) {
            chimeSwitch.setChecked(OfflineSavedAlertsPrefs.isChimeForNewEnabled(this));
            chimeSwitch.setOnCheckedChangeListener(
                    (btn, checked) -> {
                        OfflineSavedAlertsPrefs.setChimeForNewEnabled(this, checked);
                        if (!checked) {
                            SavedListChime.stopAll(this);
                            SavedListRepeatForegroundService.stopNow(this);
                            if (chimeRepeatSwitch != null) {
                                // The repeat listener is detached while repeat is forced off so
                                // its own stop and coordinator calls don't run too; the pref is
                                // written directly here and the listener is then restored.
                                chimeRepeatSwitch.setOnCheckedChangeListener(null);
                                chimeRepeatSwitch.setEnabled(false);
                                chimeRepeatSwitch.setChecked(false);
                                OfflineSavedAlertsPrefs.setRepeatUntilAck(this, false);
                                chimeRepeatSwitch.setOnCheckedChangeListener(chimeRepeatListener());
                            }
                            // Returns before rebinding because turning the chime off needs no
                            // change to the list.
                            return;
                        }
                        if (chimeRepeatSwitch != null) {
                            chimeRepeatSwitch.setEnabled(true);
                        }
                        // A new-SMS chime depends on smsReceiver, which onStart registers only
                        // when RECEIVE_SMS is granted.
                        requestReceiveSmsIfNeeded();
                        bindOfflineList();
                    });
        }
        if (chimeRepeatSwitch != null) {
            chimeRepeatSwitch.setChecked(OfflineSavedAlertsPrefs.isRepeatUntilAck(this));
            // On first show, the repeat switch mirrors prefs and is disabled while the chime is
            // off.
            chimeRepeatSwitch.setEnabled(OfflineSavedAlertsPrefs.isChimeForNewEnabled(this));
            chimeRepeatSwitch.setOnCheckedChangeListener(chimeRepeatListener());
        }
    }

    /**
     * A new listener instance is built each time it is attached. Turning repeat off stops the
     * repeat chime and its service, and in both directions onInboxMayHaveChanged is called so the
     * coordinator sees the new setting.
     */
    private CompoundButton.OnCheckedChangeListener chimeRepeatListener() {
        return (btn, checked) -> {
            OfflineSavedAlertsPrefs.setRepeatUntilAck(this, checked);
            if (!checked) {
                SavedListChime.stopRepeat();
                SavedListRepeatForegroundService.stopNow(this);
            }
            SavedListAlertCoordinator.onInboxMayHaveChanged(this);
        };
    }

    private void requestReceiveSmsIfNeeded() {
        // Asks only when the permission is missing; the result goes to the no-op
        // receiveSmsPermissionLauncher.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            receiveSmsPermissionLauncher.launch(Manifest.permission.RECEIVE_SMS);
        }
    }

    private void setupListItemAck() {
        if (listView == null) {
            return;
        }
        // The click position indexes the adapter's visible list, so it refers to the searched view
        // and not to the full set of rows.
        listView.setOnItemClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> {
                    // Ignores clicks that arrive before the first non-empty bind has created an
                    // adapter.
                    if (listAdapter == null) {
                        return;
                    }
                    OfflineRow row = listAdapter.getItem(position);
                    acknowledgeRow(row);
                });
    }

    private void acknowledgeRow(@Nullable OfflineRow row) {
        // A null row is ignored; otherwise the row is marked locally, redrawn and then synced to
        // the portal.
        if (row == null) {
            return;
        }
        // Stored by stable id, so the mark survives rebinds and reordering and also applies to any
        // other row with the same id.
        OfflineSavedAlertsPrefs.acknowledge(this, Collections.singleton(row.stableId));
        // Rebinding redraws the list, and getView reads the acknowledged state from prefs on each
        // draw to show the marker.
        bindOfflineList();
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        // The portal sync comes after the local mark, which is stored whether or not the row
        // resolves to a hub.
        syncHubAckForPortal(row);
    }

    /**
     * From API 30 the phone number needs READ_PHONE_NUMBERS. Older releases use READ_PHONE_STATE.
     */
    private static String hubPhoneReadPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Manifest.permission.READ_PHONE_NUMBERS;
        }
        return Manifest.permission.READ_PHONE_STATE;
    }

    /**
     * Posts the acknowledgement to the row's hub (with the device number when permitted),
     * asking for the phone permission first if it is missing.
     */
    private void syncHubAckForPortal(@NonNull OfflineRow row) {
        SavedMessageHubResolver.Resolved res = SavedMessageHubResolver.resolve(this, row);
        // A hub id of 0 or below means there is no hub to post to.
        if (res.hubId <= 0) {
            return;
        }
        String perm = hubPhoneReadPermission();
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            // The row is parked and posted from phoneNumberPermissionLauncher's callback once the
            // user answers.
            pendingHubAckForPhone = row;
            phoneNumberPermissionLauncher.launch(perm);
            return;
        }
        String msisdn = DeviceMsisdnHelper.getLine1IfPermitted(this);
        PortalNurseUiLogClient.postOrQueue(
                this, res.hubId, row.stableId, res.hubDisplay,
                row.body, row.when, row.feedDataId, msisdn, true);
        // Each direct post is followed by a flush attempt of the pending queue.
        flushHubAcksInBackground();
    }

    /**
     * Each call starts a new thread to keep the flush off the UI thread, holding only the
     * application context so the thread doesn't keep the activity alive.
     */
    private void flushHubAcksInBackground() {
        final Context app = getApplicationContext();
        new Thread(() -> PortalNurseUiLogClient.flushPendingAcks(app), "airlert-hub-flush").start();
    }

    /**
     * Dialog for editing the saved sender numbers, one per line; saving replaces the stored list
     * and rebinds.
     */
    private void showSmsNumbersDialog() {
        ScrollView scroll = new ScrollView(this);
        // Converts 18 dp to pixels: at density 2.0 this gives 36 px of side padding, with mini at
        // 18 px for the top and bottom.
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int mini = pad / 2;
        box.setPadding(pad, mini, pad, mini);
        scroll.addView(box);

        TextView hint = new TextView(this);
        hint.setText(R.string.offline_sms_manage_message);
        hint.setTextColor(0xDE000000);
        box.addView(hint);

        Button addCentre = new Button(this);
        addCentre.setText(R.string.offline_sms_add_messaging_centre);
        box.addView(addCentre);

        final EditText input = new EditText(this);
        input.setHint(R.string.offline_sms_numbers_hint);
        input.setMinLines(3);
        input.setTextColor(0xDE000000);
        input.setHintTextColor(0x8A000000);
        List<String> existing = OfflineSmsPrefs.getSenderNumbersRaw(this);
        // The saved numbers are shown one per line, which is one of the separators the OK handler
        // splits on.
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < existing.size(); i++) {
            if (i > 0) {
                joined.append('\n');
            }
            joined.append(existing.get(i));
        }
        input.setText(joined.toString());
        input.setPadding(mini, mini, mini, mini);
        box.addView(input);

        addCentre.setOnClickListener(
                v -> {
                    String current = input.getText().toString();
                    // Adds the fixed number only once: it is skipped when already present anywhere
                    // in the text, and put on its own line when the text doesn't end with a
                    // newline.
                    if (current.contains("+447700900123")) {
                        return;
                    }
                    if (!current.isEmpty() && !current.endsWith("\n")) {
                        input.append("\n");
                    }
                    input.append("+447700900123");
                });

        new AlertDialog.Builder(this)
                .setTitle(R.string.offline_sms_manage_title)
                .setView(scroll)
                .setPositiveButton(
                        android.R.string.ok,
                        (d, w) -> {
                            String raw = input.getText().toString();
                            // Any run of newlines, commas or semicolons separates entries: "a,
                            // b;;\nc" splits into "a", " b" and "c", which trim to three numbers;
                            // blank pieces, such as the empty string before a leading separator,
                            // are dropped.
                            String[] parts = raw.split("[\\n,;]+");
                            List<String> list = new ArrayList<>();
                            for (String s : parts) {
                                if (s == null) {
                                    continue;
                                }
                                String t = s.trim();
                                if (!t.isEmpty()) {
                                    list.add(t);
                                }
                            }
                            // The whole list is replaced, then the list is rebound so merged SMS
                            // rows follow the new numbers.
                            OfflineSmsPrefs.setSenderNumbersRaw(this, list);
                            bindOfflineList();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Dialog that stores a message pasted from an SMS as a local row labelled with one of the
     * saved sender numbers.
     */
    private void showPasteFromSmsDialog() {
        List<String> numbers = OfflineSmsPrefs.getSenderNumbersRaw(this);
        // With no saved numbers the picker offers the single fixed default, so there is at least
        // one entry to choose.
        if (numbers.isEmpty()) {
            numbers = new ArrayList<>();
            numbers.add("+447700900123");
        }
        // A final copy for the OK lambda; spinner positions index both senders and hubLabels,
        // which are built in the same order.
        final List<String> senders = numbers;
        List<String> hubLabels = new ArrayList<>();
        for (String n : senders) {
            hubLabels.add(getString(R.string.offline_sms_row_hub_prefix, n));
        }

        ScrollView scroll = new ScrollView(this);
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int mini = pad / 2;
        box.setPadding(pad, mini, pad, mini);
        scroll.addView(box);

        TextView hint = new TextView(this);
        hint.setText(R.string.offline_paste_sms_hint);
        hint.setTextColor(0xDE000000);
        box.addView(hint);

        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, hubLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        box.addView(spinner);

        final EditText message = new EditText(this);
        message.setMinLines(5);
        message.setHint(R.string.offline_paste_sms_body_hint);
        message.setTextColor(0xDE000000);
        message.setHintTextColor(0x8A000000);
        // Pre-fills the body from the first clipboard item coerced to text; a missing or empty
        // clip leaves the hint showing.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip()) {
            ClipData clip = cm.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence seq = clip.getItemAt(0).coerceToText(this);
                if (seq != null && seq.length() > 0) {
                    message.setText(seq);
                }
            }
        }
        box.addView(message);

        new AlertDialog.Builder(this)
                .setTitle(R.string.offline_paste_sms_title)
                .setView(scroll)
                .setPositiveButton(
                        android.R.string.ok,
                        (d, w) -> {
                            int pos = spinner.getSelectedItemPosition();
                            // Guards an invalid selection such as -1, in which case the dialog
                            // closes without saving.
                            if (pos < 0 || pos >= senders.size()) {
                                return;
                            }
                            String sender = senders.get(pos);
                            // The label is rebuilt from the chosen sender so it matches the text
                            // that entry showed in the spinner.
                            String hubLabel =
                                    getString(R.string.offline_sms_row_hub_prefix, sender);
                            // SmsPasteParse splits the pasted text into a body and time values;
                            // only the trimmed body is checked for emptiness.
                            SmsPasteParse.Result res =
                                    SmsPasteParse.parse(this, message.getText().toString());
                            String body = res.body.trim();
                            // A blank or whitespace-only paste shows a toast and stores nothing,
                            // though the dialog still closes.
                            if (body.isEmpty()) {
                                Toast.makeText(
                                                this,
                                                R.string.offline_paste_sms_empty,
                                                Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            // The pasted row takes the hub saved for the hub filter modes; a
                            // negative stored value is saved as 0.
                            int hubId = OfflineSavedComboPrefs.getHubForHubModes(this);
                            if (hubId < 0) {
                                hubId = 0;
                            }
                            OfflinePastedMessagesStore.append(
                                    this,
                                    hubLabel,
                                    res.whenMs,
                                    res.whenDisplay,
                                    body,
                                    hubId);
                            bindOfflineList();
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Makes single-line label text: newlines become spaces and the result is trimmed, and longer
     * text is cut to maxLen - 1 characters plus an ellipsis. With maxLen 96, a 120-character body
     * gives its first 95 characters, trimmed, then the ellipsis, so at most 96; null gives an
     * empty string.
     */
    private static String ellipsizeOneLine(@Nullable String source, int maxLen) {
        if (source == null) {
            return "";
        }
        String s = source.replace('\n', ' ').trim();
        if (s.length() <= maxLen) {
            return s;
        }
        // Math.max keeps substring valid when maxLen is 0, which returns just the ellipsis.
        return s.substring(0, Math.max(0, maxLen - 1)).trim() + "\u2026";
    }

    /**
     * Rebuilds the feed and SMS filter spinner from the hubs present in the merged rows, then
     * selects the saved mode and hub.
     */
    private void refreshComboSpinner(@NonNull List<OfflineRow> merged) {
        if (comboSpinner == null) {
            return;
        }
        // TreeMap orders hubs by ascending id and keeps one label per id, with the last row seen
        // winning; rows without a positive id or a hub name add no hub entries.
        TreeMap<Integer, String> hubLabels = new TreeMap<>();
        for (OfflineRow r : merged) {
            if (r != null && r.hubId > 0 && r.hub != null && !r.hub.isEmpty()) {
                hubLabels.put(r.hubId, r.hub);
            }
        }
        // Modes: 0 all feed+SMS, 1 all feed only, 2 hub feed+SMS, 3 hub feed only, 4 SMS paste only.
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(0, -1, getString(R.string.combo_all_feed_sms)));
        items.add(new ComboItem(1, -1, getString(R.string.combo_all_feed_only)));
        for (Map.Entry<Integer, String> e : hubLabels.entrySet()) {
            String name = e.getValue();
            items.add(new ComboItem(2, e.getKey(), getString(R.string.combo_hub_feed_sms, name)));
            items.add(new ComboItem(3, e.getKey(), getString(R.string.combo_hub_feed_only, name)));
        }
        // Example order: hubs 3 "South" and 7 "North" give seven entries, namely all feed+SMS, all
        // feed only, South mode 2, South mode 3, North mode 2, North mode 3 and SMS paste only.
        items.add(new ComboItem(4, -1, getString(R.string.combo_sms_paste_only)));

        ArrayAdapter<ComboItem> adapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        int savedMode = OfflineSavedComboPrefs.getMode(this);
        int savedHub = OfflineSavedComboPrefs.getHubForHubModes(this);
        // Takes the first entry with the saved mode, and for hub modes also the saved hub: with
        // the example above, mode 3 with hub 7 picks index 5, while a saved hub no longer present
        // leaves pick at 0.
        int pick = 0;
        for (int i = 0; i < items.size(); i++) {
            ComboItem it = items.get(i);
            if (it.mode == savedMode) {
                if (it.mode == 2
                        || it.mode == 3) {
                    if (it.hubId == savedHub) {
                        pick = i;
                        break;
                    }
                } else {
                    pick = i;
                    break;
                }
            }
        }

        // Captured so the listener can ignore callbacks for the position set here.
        final int shownPick = pick;
        comboSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        // Returns early while the adapter and selection are being set from saved
                        // prefs, and for the position selected here (the saved choice, or entry 0
                        // when its hub is not listed), which a new adapter reports again after
                        // layout. Only a user's choice rewrites prefs, starts a feed refresh and
                        // rebinds, so a shown fallback never overwrites the saved choice.
                        if (comboSpinnerProgrammatic || position == shownPick) {
                            return;
                        }
                        ComboItem c = items.get(position);
                        // Stores the user's new choice; hubId is -1 for modes without a hub.
                        OfflineSavedComboPrefs.setModeAndHub(
                                OfflineMessagesActivity.this, c.mode, c.hubId);
                        boolean online = NetworkConnectivityHelper.hasInternet(OfflineMessagesActivity.this);
                        // Online, the archive is fetched for the new filter and the list rebinds
                        // when it completes; offline, a toast is shown instead.
                        if (online) {
                            OfflineFeedArchiver.refreshAsync(
                                    OfflineMessagesActivity.this,
                                    () -> bindOfflineList());
                        } else {
                            Toast.makeText(
                                            OfflineMessagesActivity.this,
                                            R.string.offline_hub_filter_sync_later,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // Immediate rebind with the cached rows, before any refresh finishes.
                        bindOfflineList();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
        // The flag covers the callbacks that setAdapter and setSelection may raise synchronously;
        // callbacks raised later during layout are caught by the shownPick check.
        comboSpinnerProgrammatic = true;
        comboSpinner.setAdapter(adapter);
        comboSpinner.setSelection(pick, false);
        comboSpinnerProgrammatic = false;
    }

    /**
     * True while code, not the user, is setting the combo spinner's adapter or selection.
     */
    private boolean comboSpinnerProgrammatic;
    /**
     * True while code is setting the ignore spinner's adapter or selection, including the reset
     * after a pick.
     */
    private boolean ignoreSpinnerProgrammatic;

    /**
     * Rebuilds the ignore spinner from the rows that pass the current combo filter, offering each
     * row not already ignored, by stable id.
     */
    private void refreshIgnoreSpinner(@NonNull List<OfflineRow> merged) {
        if (ignoreSpinner == null) {
            return;
        }
        List<OfflineRow> afterCombo = SavedMessagesPolicy.applyCombo(this, merged);
        List<IgnorePick> picks = new ArrayList<>();
        // Entry 0 is the inert none entry; the clear entry, labelled with the ignore count, is
        // added only when at least one id is ignored.
        picks.add(IgnorePick.none(this));
        int clearN = OfflineSavedIgnorePrefs.getIgnored(this).size();
        if (clearN > 0) {
            picks.add(IgnorePick.clearAll(this, clearN));
        }
        int shown = 0;
        for (OfflineRow row : afterCombo) {
            if (row == null) {
                continue;
            }
            if (OfflineSavedIgnorePrefs.isIgnored(this, row.stableId)) {
                continue;
            }
            picks.add(IgnorePick.row(row));
            shown++;
            // Stops after 80 row entries: 200 eligible rows give at most 82 entries once none and
            // clear are counted.
            if (shown >= IGNORE_SPINNER_MAX_ROWS) {
                break;
            }
        }
        ArrayAdapter<IgnorePick> ignoreAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, picks);
        ignoreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ignoreSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        if (ignoreSpinnerProgrammatic) {
                            return;
                        }
                        IgnorePick pick = picks.get(position);
                        // Choosing none does nothing; it is also the position a new adapter
                        // reports after layout, so that callback is harmless.
                        if (pick.kind == IgnorePickKind.NONE) {
                            return;
                        }
                        if (pick.kind == IgnorePickKind.CLEAR) {
                            OfflineSavedIgnorePrefs.clearAll(OfflineMessagesActivity.this);
                            Toast.makeText(
                                            OfflineMessagesActivity.this,
                                            R.string.offline_ignore_cleared,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } else if (pick.kind == IgnorePickKind.ROW && pick.stableId != null) {
                            OfflineSavedIgnorePrefs.addIgnored(OfflineMessagesActivity.this, pick.stableId);
                            Toast.makeText(
                                            OfflineMessagesActivity.this,
                                            R.string.offline_ignore_added,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // Rebinding refreshes the list and rebuilds this spinner, so a newly
                        // ignored row drops out of the choices.
                        bindOfflineList();
                        // Sets the selection back to none under the guard so the reset doesn't run
                        // this handler again.
                        ignoreSpinnerProgrammatic = true;
                        ignoreSpinner.setSelection(0, false);
                        ignoreSpinnerProgrammatic = false;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
        // Same guard pattern as the combo spinner, with selection 0 being the none entry.
        ignoreSpinnerProgrammatic = true;
        ignoreSpinner.setAdapter(ignoreAdapter);
        ignoreSpinner.setSelection(0, false);
        ignoreSpinnerProgrammatic = false;
    }

    private void bindOfflineList() {
        List<OfflineRow> merged = OfflineMergedRows.load(this);
        // The coordinator receives the full merged list before any filtering, so rows hidden by
        // the policy or by search are still passed to it.
        SavedListAlertCoordinator.onMergedRowsReady(this, merged);
        // SavedMessagesPolicy narrows the rows using stored settings; the typed search is applied
        // separately by the adapter's filter.
        List<OfflineRow> filtered = SavedMessagesPolicy.apply(this, merged);
        // The empty view, list and search box switch together, so the search box is hidden
        // whenever no rows pass the policy.
        boolean hasData = !filtered.isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        }
        if (listView != null) {
            listView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }
        if (searchView != null) {
            searchView.setVisibility(hasData ? View.VISIBLE : View.GONE);
        }
        // With no rows the adapter is emptied but kept, and both spinners are still rebuilt so the
        // user can choose a filter that brings rows back.
        if (!hasData) {
            OfflineListAdapter adapter = listAdapter;
            if (adapter != null) {
                adapter.replaceData(Collections.emptyList());
            }
            refreshComboSpinner(merged);
            refreshIgnoreSpinner(merged);
            return;
        }
        OfflineListAdapter current = listAdapter;
        if (current == null) {
            // The first non-empty bind creates the adapter; listAdapter is assigned before
            // attachSearchListenerOnce because that method returns while it is null.
            current = new OfflineListAdapter(this, filtered);
            listAdapter = current;
            if (listView != null) {
                listView.setAdapter(current);
            }
            attachSearchListenerOnce();
        } else {
            current.replaceData(filtered);
        }
        refreshComboSpinner(merged);
        refreshIgnoreSpinner(merged);
        // Re-applies the typed query, even an empty one, because replaceData has just reset the
        // adapter to the unfiltered rows and a filter still running on the old rows must not
        // publish last.
        if (searchView != null) {
            CharSequence q = searchView.getText();
            if (q != null && current != null) {
                current.getFilter().filter(q.toString());
            }
        }
    }

    private void applyFocusVisibility() {
        // Only the settings bundle changes; the gate card and list keep their visibility.
        if (settingsBundle != null) {
            settingsBundle.setVisibility(focusSettingsHidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * After a cloud restore rewrites prefs, each switch is reset with its listener detached so
     * that showing the stored state doesn't write prefs, request permissions or stop sounds; the
     * same listener behaviour as in setup is then reattached.
     */
    private void syncPanelsFromStoredPrefs() {
        if (smsSwitch != null) {
            smsSwitch.setOnCheckedChangeListener(null);
            smsSwitch.setChecked(OfflineSmsPrefs.isMergeEnabled(this));
            smsSwitch.setOnCheckedChangeListener(
                    (btn, checked) -> {
                        if (checked) {
                            if (!SmsInboxMerge.hasReadSmsPermission(this)) {
                                smsSwitch.setChecked(false);
                                readSmsPermissionLauncher.launch(Manifest.permission.READ_SMS);
                                return;
                            }
                            OfflineSmsPrefs.setMergeEnabled(this, true);
                        } else {
                            OfflineSmsPrefs.setMergeEnabled(this, false);
                        }
                        bindOfflineList();
                    });
        }
        if (speakerSwitch != null) {
            speakerSwitch.setOnCheckedChangeListener(null);
            speakerSwitch.setChecked(OfflineSavedMessagesSpeakerPrefs.isSpeakerOn(this));
            speakerSwitch.setOnCheckedChangeListener(
                    (btn, checked) -> {
                        OfflineSavedMessagesSpeakerPrefs.setSpeakerOn(this, checked);
                        if (!checked) {
                            SavedListChime.stopAll(this);
                            SavedListRepeatForegroundService.stopNow(this);
                        }
                    });
        }
        if (chimeSwitch != null) {
            chimeSwitch.setOnCheckedChangeListener(null);
            chimeSwitch.setChecked(OfflineSavedAlertsPrefs.isChimeForNewEnabled(this));
            chimeSwitch.setOnCheckedChangeListener(
                    (btn, checked) -> {
                        OfflineSavedAlertsPrefs.setChimeForNewEnabled(this, checked);
                        if (!checked) {
                            SavedListChime.stopAll(this);
                            SavedListRepeatForegroundService.stopNow(this);
                            if (chimeRepeatSwitch != null) {
                                chimeRepeatSwitch.setOnCheckedChangeListener(null);
                                chimeRepeatSwitch.setEnabled(false);
                                chimeRepeatSwitch.setChecked(false);
                                OfflineSavedAlertsPrefs.setRepeatUntilAck(this, false);
                                chimeRepeatSwitch.setOnCheckedChangeListener(chimeRepeatListener());
                            }
                            return;
                        }
                        if (chimeRepeatSwitch != null) {
                            chimeRepeatSwitch.setEnabled(true);
                        }
                        requestReceiveSmsIfNeeded();
                        bindOfflineList();
                    });
        }
        if (chimeRepeatSwitch != null) {
            chimeRepeatSwitch.setOnCheckedChangeListener(null);
            chimeRepeatSwitch.setChecked(OfflineSavedAlertsPrefs.isRepeatUntilAck(this));
            chimeRepeatSwitch.setEnabled(OfflineSavedAlertsPrefs.isChimeForNewEnabled(this));
            chimeRepeatSwitch.setOnCheckedChangeListener(chimeRepeatListener());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_messages_toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title names what the next tap will do, based on focusSettingsHidden;
        // invalidateOptionsMenu in onOptionsItemSelected makes this run again after each toggle.
        MenuItem focus = menu.findItem(R.id.action_offline_focus_toggle);
        if (focus != null) {
            focus.setTitle(
                    focusSettingsHidden
                            ? R.string.offline_menu_focus_show
                            : R.string.offline_menu_focus_hide);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_offline_focus_toggle) {
            focusSettingsHidden = !focusSettingsHidden;
            applyFocusVisibility();
            invalidateOptionsMenu();
            return true; /* stay on screen */
        }
        if (id == R.id.action_offline_cloud_save) {
            // Both cloud actions need portal access as reported by cloudAvailable; without it a
            // toast is shown and the item still counts as handled.
            if (!PortalSavedMessagesSettingsClient.cloudAvailable(this)) {
                Toast.makeText(this, R.string.offline_cloud_login_needed, Toast.LENGTH_LONG).show();
                return true;
            }
            PortalSavedMessagesSettingsClient.upload(
                    this,
                    new PortalSavedMessagesSettingsClient.SyncListener() {
                        @Override
                        public void onSuccess(String message) {
                            // Shows the message from the portal client, or the platform's OK text
                            // when it is null.
                            Toast.makeText(
                                            OfflineMessagesActivity.this,
                                            message != null
                                                    ? message
                                                    : getString(android.R.string.ok),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }

                        @Override
                        public void onFail(String message) {
                            Toast.makeText(
                                            OfflineMessagesActivity.this,
                                            message != null ? message : "Save failed",
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
            return true;
        }
        if (id == R.id.action_offline_cloud_restore) {
            if (!PortalSavedMessagesSettingsClient.cloudAvailable(this)) {
                Toast.makeText(this, R.string.offline_cloud_login_needed, Toast.LENGTH_LONG).show();
                return true;
            }
            PortalSavedMessagesSettingsClient.download(
                    this,
                    new PortalSavedMessagesSettingsClient.SyncListener() {
                        @Override
                        public void onSuccess(String message) {
                            // A restore can change switches, SMS numbers and the feed filter, so
                            // the panels are resynced, the list is rebound from cache, and the
                            // archive is refetched for the restored filter with another bind when
                            // that finishes.
                            syncPanelsFromStoredPrefs();
                            bindOfflineList();
                            OfflineFeedArchiver.refreshAsync(
                                    OfflineMessagesActivity.this, () -> bindOfflineList());
                            Toast.makeText(
                                            OfflineMessagesActivity.this,
                                            message != null
                                                    ? message
                                                    : getString(android.R.string.ok),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }

                        @Override
                        public void onFail(String message) {
                            Toast.makeText(
                                            OfflineMessagesActivity.this,
                                            message != null ? message : "Restore failed",
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
            return true;
        }
        if (id == R.id.action_offline_main_menu) {
            returnToLiveBoard();
            return true;
        }
        if (id == android.R.id.home) {
            returnToLiveBoard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnToLiveBoard() {
        // Returns to MainActivity with the gate flag; CLEAR_TOP removes activities stacked above
        // an existing MainActivity, and finish drops this one so back from the board doesn't come
        // here.
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_FROM_OFFLINE_GATE, true);
        i.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same return path instead of the default behaviour.
        returnToLiveBoard();
    }

    /**
     * Adds the search watcher only once and only after the adapter exists; each text change runs
     * the adapter filter with the whole current text.
     */
    private void attachSearchListenerOnce() {
        if (searchListenerAttached || searchView == null || listAdapter == null) {
            return;
        }
        searchListenerAttached = true;
        searchView.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Reads listAdapter at change time instead of capturing an adapter when
                        // the watcher is created.
                        if (listAdapter != null) {
                            listAdapter.getFilter().filter(s.toString());
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so applyGateVisibility reads EXTRA_OFFLINE_GATE
        // from this launch rather than the first one.
        setIntent(intent);
        applyGateVisibility();
        refreshGateLabels();
        refreshReturnWallButton();
        bindOfflineList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyGateVisibility();
        refreshGateLabels();
        refreshReturnWallButton();
        // READ_SMS can be revoked in system settings while the activity is away, so merge is
        // switched off in prefs before the switch is synced.
        if (OfflineSmsPrefs.isMergeEnabled(this)
                && !SmsInboxMerge.hasReadSmsPermission(this)) {
            OfflineSmsPrefs.setMergeEnabled(this, false);
        }
        if (smsSwitch != null) {
            smsSwitch.setChecked(OfflineSmsPrefs.isMergeEnabled(this));
        }
        if (chimeSwitch != null) {
            chimeSwitch.setChecked(OfflineSavedAlertsPrefs.isChimeForNewEnabled(this));
        }
        if (chimeRepeatSwitch != null) {
            chimeRepeatSwitch.setEnabled(OfflineSavedAlertsPrefs.isChimeForNewEnabled(this));
            chimeRepeatSwitch.setChecked(OfflineSavedAlertsPrefs.isRepeatUntilAck(this));
        }
        // The rebind picks up rows and prefs that changed while the activity was in the
        // background.
        bindOfflineList();
        // Removing before posting ensures only one gate tick loop runs, even if onResume is called
        // again without a matching onPause.
        tickHandler.removeCallbacks(gateTick);
        tickHandler.post(gateTick);
        // Each resume also retries queued hub acknowledgements.
        flushHubAcksInBackground();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only when RECEIVE_SMS is granted, so a permission granted
        // later takes effect at the next start.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            IntentFilter filter =
                    new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            // From API 33 registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED is
            // passed; older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(smsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(smsReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        // Drops any pending debounced bind so none runs while the activity is stopped.
        tickHandler.removeCallbacks(smsDebouncedBind);
        // unregisterReceiver throws when onStart skipped registration for lack of RECEIVE_SMS, so
        // that exception is swallowed.
        try {
            unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Stops the per-second gate tick while the activity isn't in the foreground.
        tickHandler.removeCallbacks(gateTick);
        // Chimes are stopped on leaving unless the repeat foreground service is running, in which
        // case sound is left to the service.
        if (!SavedListRepeatForegroundService.isRunning()) {
            SavedListChime.stopAll(this);
        }
        super.onPause();
    }

    private void applyGateVisibility() {
        if (gateCard == null) {
            return;
        }
        // Either condition shows the card, so an online launch with the gate extra still shows it,
        // with the online title set by refreshGateLabels.
        boolean gate =
                getIntent().getBooleanExtra(EXTRA_OFFLINE_GATE, false)
                        || !NetworkConnectivityHelper.hasInternet(this);
        gateCard.setVisibility(gate ? View.VISIBLE : View.GONE);
    }

    private void refreshReturnWallButton() {
        Button returnBtn = findViewById(R.id.offline_return_wall_btn);
        if (returnBtn == null) {
            return;
        }
        /* The return-to-wall button is always kept hidden. */
        returnBtn.setVisibility(View.GONE);
    }

    /**
     * Fills the card for one of three states: online, offline without a tracked disconnection, or
     * offline with one. It returns at once while the card is hidden, which turns the gate tick
     * into a no-op.
     */
    private void refreshGateLabels() {
        if (gateCard == null || gateCard.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean online = NetworkConnectivityHelper.hasInternet(this);
        if (gateTitle != null) {
            gateTitle.setText(
                    online
                            ? R.string.offline_gate_title_online
                            : R.string.offline_message_title);
        }
        if (gateDetail != null) {
            gateDetail.setText(
                    getString(
                            online
                                    ? R.string.offline_gate_online_hint
                                    : R.string.offline_message_detail));
        }
        if (gateWhatWorks != null) {
            gateWhatWorks.setVisibility(online ? View.GONE : View.VISIBLE);
        }
        // Online, the elapsed and stats lines are cleared and the what-works note is hidden.
        if (online) {
            if (gateElapsed != null) {
                gateElapsed.setText("");
            }
            if (gateStats != null) {
                gateStats.setText("");
            }
            return;
        }
        // With no tracked disconnection there is no elapsed time to show, so only the 7-day stats
        // are filled.
        if (!NetworkConnectivityHelper.isOfflineTracked()) {
            if (gateElapsed != null) {
                gateElapsed.setText("");
            }
            if (gateStats != null) {
                int total7d = OfflineLaunchStats.totalOpensLast7Days(this);
                // Fewer than two opens in seven days shows the not-enough text; for example, 10
                // opens of which 3 were offline fill the line with 3, 10 and the percentage from
                // OfflineLaunchStats.
                if (total7d < 2) {
                    gateStats.setText(R.string.offline_7d_stats_not_enough);
                } else {
                    gateStats.setText(
                            getString(
                                    R.string.offline_7d_stats_line,
                                    OfflineLaunchStats.offlineOpensLast7Days(this),
                                    total7d,
                                    OfflineLaunchStats.offlineOpenPercentLast7Days(this)));
                }
            }
            return;
        }
        // elapsedRealtime is monotonic and keeps counting during sleep, so wall-clock changes
        // don't affect the duration the helper formats.
        long nowElapsed = SystemClock.elapsedRealtime();
        String dur = NetworkConnectivityHelper.formatDisconnectedDuration(nowElapsed);
        if (gateElapsed != null) {
            gateElapsed.setText(getString(R.string.offline_elapsed_label, dur));
        }
        if (gateStats != null) {
            int total7d = OfflineLaunchStats.totalOpensLast7Days(this);
            if (total7d < 2) {
                gateStats.setText(R.string.offline_7d_stats_not_enough);
            } else {
                gateStats.setText(
                        getString(
                                R.string.offline_7d_stats_line,
                                OfflineLaunchStats.offlineOpensLast7Days(this),
                                total7d,
                                OfflineLaunchStats.offlineOpenPercentLast7Days(this)));
            }
        }
    }

    /**
     * Spinner entry for the feed and SMS filter: a mode from 0 to 4 as listed in
     * refreshComboSpinner and a hub id, which is -1 for modes without a hub; ArrayAdapter displays
     * it through toString.
     */
    private static final class ComboItem {
        final int mode;
        final int hubId;
        final String label;

        ComboItem(int mode, int hubId, String label) {
            this.mode = mode;
            this.hubId = hubId;
            // A null label becomes empty so the spinner never shows "null".
            this.label = label != null ? label : "";
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Ignore-spinner entry shown through toString; stableId is set only for ROW entries and stays
     * null for NONE and CLEAR.
     */
    private static final class IgnorePick {
        final IgnorePickKind kind;
        final String stableId;
        final String label;

        IgnorePick(IgnorePickKind kind, String stableId, String label) {
            this.kind = kind;
            this.stableId = stableId;
            this.label = label != null ? label : "";
        }

        static IgnorePick none(Context c) {
            return new IgnorePick(
                    IgnorePickKind.NONE, null, c.getString(R.string.offline_ignore_pick_none));
        }

        static IgnorePick clearAll(Context c, int count) {
            // The label is the clear-item resource formatted with the number of ignored ids.
            return new IgnorePick(
                    IgnorePickKind.CLEAR,
                    null,
                    c.getString(R.string.offline_ignore_clear_item, count));
        }

        static IgnorePick row(@NonNull OfflineRow row) {
            // The label joins time and body with a middle dot, flattened to one line and cut to at
            // most 96 characters.
            String line = ellipsizeOneLine(row.when + " \u00b7 " + row.body, 96);
            return new IgnorePick(IgnorePickKind.ROW, row.stableId, line);
        }

        @NonNull
        @Override
        public String toString() {
            return label;
        }
    }

    /** Flattened offline message (portal JSON, SMS from inbox, or pasted). Search uses [#haystack]. */
    static final class OfflineRow {
        /**
         * Key for acknowledgements, ignores and hub posts, prefixed by source: "feed:",
         * "feed:legacy:", "sms:" or "paste:".
         */
        final String stableId;
        /**
         * 0 for SMS rows and for feed or pasted rows without a hub id; refreshComboSpinner lists
         * only positive ids.
         */
        final int hubId;
        /**
         * Portal data id; 0 for SMS and pasted rows.
         */
        final long feedDataId;
        final String hub;
        final String when;
        final String body;
        /**
         * Lowercased text joined from the row's parts, searched by RowFilter with a substring
         * match.
         */
        final String haystack;
        /**
         * Ordering value: a millisecond time for most rows, though feed rows may fall back to
         * their data id.
         */
        final long sortKeyMs;

        OfflineRow(
                String stableId,
                int hubId,
                long feedDataId,
                String hub,
                String when,
                String body,
                String haystack,
                long sortKeyMs) {
            this.stableId = stableId;
            this.hubId = hubId;
            this.feedDataId = feedDataId;
            this.hub = hub;
            this.when = when;
            this.body = body;
            this.haystack = haystack;
            this.sortKeyMs = sortKeyMs;
        }

        static OfflineRow fromJson(JSONObject o) {
            // Missing keys default to 0 or empty. The time shown prefers timestamp_display over
            // the raw timestamp, and location and sensor go only into the haystack, so they can be
            // searched but are not displayed.
            long dataId = o.optLong("data_id", 0L);
            int hubId = o.optInt("hub_id", 0);
            String hub = o.optString("hub_name", "");
            String data = o.optString("data", "");
            String tsDisp = o.optString("timestamp_display", "");
            String when = tsDisp.isEmpty() ? o.optString("timestamp", "") : tsDisp;
            String blob =
                    (hub
                                    + "\n"
                                    + when
                                    + "\n"
                                    + data
                                    + "\n"
                                    + o.optString("location", "")
                                    + "\n"
                                    + o.optString("sensor", ""))
                            .toLowerCase(Locale.ROOT);
            long sort = parsePortalTimestampMs(o.optString("timestamp", ""));
            // When the timestamp is missing or fails to parse, data_id becomes the sort key, which
            // is not a time in milliseconds.
            if (sort == 0L) {
                sort = o.optLong("data_id", 0L);
            }
            // data_id 4512 gives "feed:4512"; rows without a positive id get the hash of hub, when
            // and data joined by "|", so two such rows with identical text share one id.
            String stableId =
                    dataId > 0L
                            ? "feed:" + dataId
                            : "feed:legacy:" + (hub + "|" + when + "|" + data).hashCode();
            return new OfflineRow(stableId, hubId, dataId, hub, when, data, blob, sort);
        }

        static OfflineRow fromSms(
                long smsId, long sortKeyMs, String threadLabel, String when, String body) {
            // SMS rows carry hub id 0 and feed id 0, and the thread label fills the hub text
            // position.
            String stableId = "sms:" + smsId;
            String blob =
                    ("sms\n" + threadLabel + "\n" + when + "\n" + body)
                            .toLowerCase(Locale.ROOT);
            return new OfflineRow(stableId, 0, 0L, threadLabel, when, body, blob, sortKeyMs);
        }

        /** Row from a locally saved pasted SMS; null when the entry has no id. */
        static OfflineRow fromPastedJson(JSONObject o) {
            // Entries without an id give null because the stable id is built from it.
            String pid = o.optString("id", "").trim();
            if (pid.isEmpty()) {
                return null;
            }
            String hub = o.optString("hub_line", "");
            int hubId = o.optInt("hub_id", 0);
            String when = o.optString("when_display", "");
            String data = o.optString("body", "");
            // Without sort_ms, the sort key is the time this row is built, so the value differs
            // from one load to the next.
            long sort = o.optLong("sort_ms", System.currentTimeMillis());
            String stableId = "paste:" + pid;
            String blob =
                    ("paste\n" + hub
                                    + "\n"
                                    + when
                                    + "\n"
                                    + data)
                            .toLowerCase(Locale.ROOT);
            return new OfflineRow(stableId, hubId, 0L, hub, when, data, blob, sort);
        }

        /**
         * Parses "yyyy-MM-dd HH:mm:ss" as Europe/London local time, with non-lenient parsing
         * rejecting out-of-range fields such as month 13, and returns 0 for null, empty or
         * unparseable input. A new formatter is made on each call because SimpleDateFormat
         * instances are not thread-safe, so none is shared.
         */
        static long parsePortalTimestampMs(String ts) {
            if (ts == null || ts.isEmpty()) {
                return 0L;
            }
            try {
                SimpleDateFormat f =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                f.setLenient(false);
                f.setTimeZone(TimeZone.getTimeZone("Europe/London"));
                return f.parse(ts).getTime();
            } catch (ParseException e) {
                return 0L;
            }
        }
    }

    /**
     * Search-capable list adapter: original holds the rows passed in by bindOfflineList, and
     * visible holds those currently shown after the search filter.
     */
    private static final class OfflineListAdapter extends BaseAdapter implements Filterable {
        private final LayoutInflater inflater;
        private final Context appContext;
        /**
         * volatile because performFiltering reads it on the Filter worker thread while replaceData
         * assigns it on the UI thread.
         */
        private volatile List<OfflineRow> original;
        /**
         * Assigned on the UI thread, in replaceData and publishResults, and read there by
         * getCount, getItem and getView.
         */
        private List<OfflineRow> visible;
        private RowFilter filter;

        OfflineListAdapter(Context context, List<OfflineRow> rows) {
            // Keeps the application context for the prefs lookup in getView, and copies rows into
            // two new lists so later changes to the caller's list don't reach the adapter.
            this.appContext = context.getApplicationContext();
            this.inflater = LayoutInflater.from(context);
            this.original = new ArrayList<>(rows);
            this.visible = new ArrayList<>(rows);
        }

        /**
         * This resets the visible rows to the full set and drops any active search.
         * bindOfflineList re-applies the current query after calling this. New lists are swapped
         * in, so a filter running on its worker thread never sees one half refilled.
         */
        void replaceData(List<OfflineRow> rows) {
            original = new ArrayList<>(rows);
            visible = new ArrayList<>(rows);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visible.size();
        }

        @Override
        public OfflineRow getItem(int position) {
            return visible.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids change whenever filtering changes the visible
            // rows.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView; every draw resets the texts and the ack marker, so a reused
            // view shows no stale values.
            if (convertView == null) {
                convertView =
                        inflater.inflate(R.layout.item_offline_message_row, parent, false);
            }
            OfflineRow row = visible.get(position);
            TextView when = convertView.findViewById(R.id.item_offline_when);
            TextView hub = convertView.findViewById(R.id.item_offline_hub);
            TextView body = convertView.findViewById(R.id.item_offline_body);
            TextView ackTxt = convertView.findViewById(R.id.item_offline_ack);
            when.setText(row.when);
            hub.setText(row.hub);
            body.setText(row.body);
            if (ackTxt != null) {
                // The acknowledged state is read from prefs on each draw, so acknowledging a row
                // only needs a redraw.
                ackTxt.setVisibility(
                        OfflineSavedAlertsPrefs.isAcknowledged(appContext, row.stableId)
                                ? View.VISIBLE
                                : View.GONE);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter, created on first use and reused by the search watcher and
            // bindOfflineList.
            if (filter == null) {
                filter = new RowFilter();
            }
            return filter;
        }

        /**
         * Inner class so it can read the adapter's original list on the worker thread and replace
         * visible when results are published.
         */
        private class RowFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filtering works on a copy of the current list, which replaceData swaps out rather
                // than refills.
                List<OfflineRow> snapshot = new ArrayList<>(original);
                FilterResults results = new FilterResults();
                // An empty query returns every row in the snapshot.
                if (constraint == null || constraint.length() == 0) {
                    results.values = new ArrayList<>(snapshot);
                    results.count = snapshot.size();
                    return results;
                }
                // Trimmed, lowercased substring match against the lowercased haystack: " ALARM "
                // becomes "alarm", and a whitespace-only query trims to empty and matches every
                // row.
                String q = constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<OfflineRow> out = new ArrayList<>();
                for (OfflineRow row : snapshot) {
                    if (row.haystack.contains(q)) {
                        out.add(row);
                    }
                }
                results.values = out;
                results.count = out.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread; null results become an empty list so getCount and getView
                // never see null.
                visible = (List<OfflineRow>) results.values;
                if (visible == null) {
                    visible = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        }
    }
}
