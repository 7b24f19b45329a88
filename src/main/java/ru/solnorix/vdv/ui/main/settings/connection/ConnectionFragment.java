/*
 * Lets the user edit, save and clear connection profiles, one per tab, and fill them from a QR
 * scan. Creating the view loads tab 0 and selecting a tab loads that position through the view
 * model, and each ServerProfile it publishes on state is copied into the edit fields. Saving reads
 * the fields back, builds a profile keyed by the selected tab position, validates it in a fixed
 * order and, if it passes, stores it through Registry.storageManager and reloads it. The scan
 * button starts ScanActivity with request code 101, and its result fills the fields and saves at
 * once. View references are nulled in onDestroyView, so every use checks them first.
 */
package ru.solnorix.vdv.ui.main.settings.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.material.tabs.TabLayout;

import app.data.settings.Registry;
import app.data.settings.ServerProfile;
import app.data.settings.SettingsStore;
import app.ui.settings.connection.listeners.ConnectionPasswordToggleListener;
import app.ui.settings.connection.listeners.ConnectionViewModel;
import app.util.AndroidVersionUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import kotlin.text.StringsKt;

import ru.solnorix.myvizit.R;

import java.util.Objects;

public final class ConnectionFragment extends Fragment implements View.OnClickListener, TabLayout.OnTabSelectedListener {
    /**
     * Tab position loaded when the view is created, and used as the server id whenever the tab
     * layout reference is gone.
     */
    public static final int DEFAULT_TAB_INDEX = 0;

    public TabLayout tabLayout;
    public EditText ipEdit;
    public EditText reserveIpEdit;
    public EditText portEdit;
    public EditText loginEdit;
    public EditText passwordEdit;
    public EditText aliasEdit;
    public EditText phoneEdit;

    /**
     * Resolved on first getValue through the providers wired in the constructor, not when the
     * fragment is constructed.
     */
    public final Lazy viewModel;

    public ConnectionFragment() {
        // This provider returns the fragment itself, so the owner every provider below resolves is
        // this fragment.
        FragmentOwnerProvider fragmentProvider = new FragmentOwnerProvider(this);
        // One lazily resolved owner is shared by the store, extras and factory providers
        Lazy owner = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewModelStoreOwnerProvider(fragmentProvider));
        viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(ConnectionViewModel.class),
                new ViewModelStoreProvider(owner),
                new CreationExtrasProvider(null, owner),
                new ViewModelFactoryProvider(this, owner));
    }

    public final ConnectionViewModel getViewModel() {
        return (ConnectionViewModel) viewModel.getValue();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View root = inflater.inflate(R.layout.fragment_connection_settings, container, false);
        tabLayout = root.findViewById(R.id.tabLayoutServers);
        ipEdit = root.findViewById(R.id.etIp);
        reserveIpEdit = root.findViewById(R.id.etReserveIp);
        portEdit = root.findViewById(R.id.etPort);
        loginEdit = root.findViewById(R.id.etLogin);
        passwordEdit = root.findViewById(R.id.etPassword);
        aliasEdit = root.findViewById(R.id.etAlias);
        phoneEdit = root.findViewById(R.id.etPhone);
        CheckBox showPasswordBox = root.findViewById(R.id.cbShowPassword);

        Button saveButton = root.findViewById(R.id.btSaveCredentials);
        saveButton.setOnClickListener(this);

        Button clearButton = root.findViewById(R.id.btClearSettings);
        clearButton.setOnClickListener(this);

        Button qrScanButton = root.findViewById(R.id.btQrScan);
        qrScanButton.setOnClickListener(this);

        showPasswordBox.setOnCheckedChangeListener(new ConnectionPasswordToggleListener(this));

        // Register this fragment as a tab listener only once
        if (tabLayout != null) tabLayout.addOnTabSelectedListener(this);

        ConnectionViewModel viewModel = getViewModel();
        // The view lifecycle owner, not the fragment, is used so the observer is dropped when the
        // view is destroyed and a recreated view does not leave an old observer behind.
        LifecycleOwner owner = getViewLifecycleOwner();
        Intrinsics.checkNotNullExpressionValue(owner, "viewLifecycleOwner");
        // Each field is null-checked because onDestroyView clears the references.
        viewModel.state.observe(owner, new Observer() {
            @Override
            final public void onChanged(Object v) {
                @SuppressWarnings ("UnnecessaryLocalVariable")
                ServerProfile profile = (ServerProfile) v;
                if (aliasEdit != null) aliasEdit.setText(profile.alias);
                if (ipEdit != null) ipEdit.setText(profile.hostname);
                if (reserveIpEdit != null) reserveIpEdit.setText(profile.reserveHostname);
                // Port 0 is shown as an empty field: port 0 gives "", port 8080 gives "8080".
                if (!Intrinsics.areEqual(String.valueOf(profile.port), "0")) {
                    if (portEdit != null) portEdit.setText(String.valueOf(profile.port));
                } else if (portEdit != null) portEdit.setText("");
                if (loginEdit != null) loginEdit.setText(profile.login);
                if (passwordEdit != null) passwordEdit.setText(profile.password);
                if (phoneEdit != null) phoneEdit.setText(profile.phone);
            }
        });

        // Fills the first tab on every view creation; other tabs load only through onTabSelected.
        viewModel.loadConnection(DEFAULT_TAB_INDEX);

        Intrinsics.checkNotNullExpressionValue(root, "root");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        aliasEdit = null;
        passwordEdit = null;
        loginEdit = null;
        portEdit = null;
        ipEdit = null;
        reserveIpEdit = null;
        phoneEdit = null;
        tabLayout = null;
    }

    @Override
    public void onTabReselected (TabLayout.Tab tab) {
        // Reselecting the current tab reloads nothing, so typed but unsaved text stays in the
        // fields.
        Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onTabSelected (TabLayout.Tab tab) {
        Intrinsics.checkNotNullParameter(tab, "tab");
        // The tab position doubles as the server id, so tab order must match the ids profiles are
        // stored under.
        int pos = tab.getPosition();
        ConnectionViewModel viewModel = getViewModel();
        viewModel.loadConnection(pos);
    }

    @Override
    public void onTabUnselected (TabLayout.Tab tab) {
        Intrinsics.checkNotNullParameter(tab, "tab");
    }

    @Override
    public void onClick (View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        // Returns early when the fragment is detached, since every branch below needs
        // requireContext.
        if (getContext() == null) return;
        switch (view.getId()) {
            case R.id.btSaveCredentials:
                saveCredentials();
                break;

            case R.id.btClearSettings:
                ConnectionViewModel viewModel = getViewModel();
                // Clears the profile of the selected tab, falling back to tab 0 once the tab
                // layout reference has been released.
                int serverId = tabLayout != null ? tabLayout.getSelectedTabPosition() : DEFAULT_TAB_INDEX;

                Objects.requireNonNull(viewModel);
                SettingsStore storageManager = Registry.storageManager;
                // A null storageManager throws before anything is removed, so the fields keep
                // their text.
                if (storageManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                    throw null;
                }
                storageManager.removeServer(serverId);

                // Fields are emptied directly rather than through loadConnection, so the view
                // model's state is not refreshed here.
                if (aliasEdit != null) aliasEdit.setText("");
                if (ipEdit != null) ipEdit.setText("");
                if (reserveIpEdit != null) reserveIpEdit.setText("");
                if (portEdit != null) portEdit.setText("");
                if (loginEdit != null) loginEdit.setText("");
                if (passwordEdit != null) passwordEdit.setText("");
                if (phoneEdit != null) phoneEdit.setText("");

                AndroidVersionUtils.showToast(requireContext(), R.string.onCredentialsDeleted, Toast.LENGTH_SHORT);
                break;

            case R.id.btQrScan:
                Intent intent = new Intent(requireContext(), ScanActivity.class);
                // Must stay equal to the 101 case in onActivityResult, or the scan result is not handled.
                startActivityForResult(intent, 101);
                break;

            default:
        }
    }

    /**
     * Reads every field, where a missing view or text gives "", validates the result and stores
     * it; SaveResultHandler then shows a toast and marks the field that failed.
     */
    public final void saveCredentials() {
        String _alias = aliasEdit != null && aliasEdit.getText() != null ? String.valueOf(aliasEdit.getText()) : "";
        String _ip = ipEdit != null && ipEdit.getText() != null ? StringsKt.replace(String.valueOf(ipEdit.getText()), "\\. ", ".", false) : "";
        String _reserveIp = reserveIpEdit != null && reserveIpEdit.getText() != null ? StringsKt.replace(String.valueOf(reserveIpEdit.getText()), "\\. ", ".", false) : "";
        Integer _parsedPort = portEdit != null && portEdit.getText() != null ? StringsKt.toIntOrNull(String.valueOf(portEdit.getText())) : null;
        // An empty or non-integer port becomes 13337: "" and "80a" both give 13337, "8080" gives
        // 8080; an integer such as 99999 is kept and left to isValidPort.
        int _port = _parsedPort != null ? _parsedPort : 13337;
        String _login = loginEdit != null && loginEdit.getText() != null ? String.valueOf(loginEdit.getText()) : "";
        String _password = passwordEdit != null && passwordEdit.getText() != null ? String.valueOf(passwordEdit.getText()) : "";
        String _phone = phoneEdit != null && phoneEdit.getText() != null ? String.valueOf(phoneEdit.getText()) : "";

        // Writes the adjusted ip text back so the field shows the value that is saved.
        if (ipEdit != null) ipEdit.setText(_ip);

        // The profile id is the selected tab position, or DEFAULT_TAB_INDEX when the tab layout is
        // gone.
        ServerProfile serverProfile = new ServerProfile(tabLayout != null ? tabLayout.getSelectedTabPosition() : DEFAULT_TAB_INDEX, _alias, _ip, _reserveIp, _port, _login, _password, _phone, false, (short) 0, 512);
        ConnectionViewModel viewModel = getViewModel();

        // Reports the save result and marks the field that failed validation
        final class SaveResultHandler extends Lambda implements Function1 {
            SaveResultHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                ConnectionViewModel.ConnectionEvent result = (ConnectionViewModel.ConnectionEvent) o;
                Intrinsics.checkNotNullParameter(result, "it");
                if (result instanceof ConnectionViewModel.ConnectionEvent.EmptyEvent) {
                    AndroidVersionUtils.showToast(ConnectionFragment.this.requireContext(), R.string.onCredentialsSaved, Toast.LENGTH_SHORT);
                } else if (result instanceof ConnectionViewModel.ConnectionEvent.FieldEditEvent) {
                    AndroidVersionUtils.showToast(ConnectionFragment.this.requireContext(), R.string.onCredentialsSavingError, Toast.LENGTH_SHORT);
                    // Cases follow FieldType ordinals 0 to 3 and mark ip, port, login and password
                    // in that order; reordering the enum would mark the wrong field, and any other
                    // ordinal gets only the toast.
                    switch (((ConnectionViewModel.ConnectionEvent.FieldEditEvent) result).type.ordinal()) {
                        case 0:
                            if (ipEdit != null) ipEdit.setError(ConnectionFragment.this.getString(R.string.etIp_error));
                            break;
                        case 1:
                            if (portEdit != null) portEdit.setError(ConnectionFragment.this.getString(R.string.etPort_error));
                            break;
                        case 2:
                            if (loginEdit != null) loginEdit.setError(ConnectionFragment.this.getString(R.string.etLogin_error));
                            break;
                        case 3:
                            if (passwordEdit != null) passwordEdit.setError(ConnectionFragment.this.getString(R.string.etPassword_error));
                            break;
                        default:
                            break;
                    }
                }
                return Unit.INSTANCE;
            }
        }

        Function1<ConnectionViewModel.ConnectionEvent, Unit> onResult = new SaveResultHandler();
        Objects.requireNonNull(viewModel);
        Intrinsics.checkNotNullParameter(serverProfile, "credentials");
        Intrinsics.checkNotNullParameter(onResult, "onResult");

        ConnectionViewModel.ConnectionEvent event;
        // The id is read before validation so the reload after a successful save targets the same
        // server.
        int id = serverProfile.id;

        // Checks run in order and the first failure wins: blank or whitespace-only host, then
        // port, then login, then a password that is not exactly 8 characters. A blank host with a
        // bad port reports only IP; a valid host, port and login with a 7-character password
        // reports PASSWORD.
        if (StringsKt.isBlank(serverProfile.hostname))
            event = new ConnectionViewModel.ConnectionEvent.FieldEditEvent(ConnectionViewModel.ConnectionEvent.FieldEditEvent.FieldType.IP);
        else if (!AndroidVersionUtils.isValidPort(String.valueOf(serverProfile.port)))
            event = new ConnectionViewModel.ConnectionEvent.FieldEditEvent(ConnectionViewModel.ConnectionEvent.FieldEditEvent.FieldType.PORT);
        else if (!AndroidVersionUtils.isValidLogin(serverProfile.login))
            event = new ConnectionViewModel.ConnectionEvent.FieldEditEvent(ConnectionViewModel.ConnectionEvent.FieldEditEvent.FieldType.LOGIN);
        else if (serverProfile.password == null || serverProfile.password.length() != 8)
            event = new ConnectionViewModel.ConnectionEvent.FieldEditEvent(ConnectionViewModel.ConnectionEvent.FieldEditEvent.FieldType.PASSWORD);
        else {
            SettingsStore storageManager = Registry.storageManager;
            if (storageManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storageManager");
                throw null;
            }
            // Only a profile that passed every check reaches addServer.
            storageManager.addServer(serverProfile);
            event = ConnectionViewModel.ConnectionEvent.EmptyEvent.INSTANCE;
        }

        // The handler runs before the reload, so the success toast appears and loadConnection then
        // rewrites the fields from the stored profile.
        onResult.invoke(event);
        if (event instanceof ConnectionViewModel.ConnectionEvent.EmptyEvent)
            viewModel.loadConnection(id);
    }

    @Override
    public void onActivityResult (int requestCode, int responseCode, Intent scanIntent) {
        super.onActivityResult(requestCode, responseCode, scanIntent);

        // responseCode is not checked; for request 101 only whether the intent is present matters.
        switch (requestCode) {
            case 101:
                // A null intent counts as a cancelled scan: a toast is shown and nothing is saved.
                if (scanIntent == null) {
                    AndroidVersionUtils.showToast(requireContext(), R.string.scanCanceled, Toast.LENGTH_LONG);
                    break;
                }

                if (ipEdit != null) ipEdit.setText(scanIntent.getStringExtra("IP"));
                if (reserveIpEdit != null) reserveIpEdit.setText(scanIntent.getStringExtra("RESERVE_IP"));
                if (portEdit != null) portEdit.setText(scanIntent.getStringExtra("PORT"));
                if (loginEdit != null) loginEdit.setText(scanIntent.getStringExtra("LOGIN"));
                if (passwordEdit != null) passwordEdit.setText(scanIntent.getStringExtra("PASSWORD"));
                if (phoneEdit != null) phoneEdit.setText(scanIntent.getStringExtra("PHONE"));

                // Saving at once runs the same validation as the save button, so a scanned profile
                // with a bad field is flagged instead of stored.
                saveCredentials();
                break;

            default: break;
        }
    }
}
