/*
 * Runs the settings screen. onCreateView fills the rows and checkboxes from stored values, and
 * every row sends its clicks to onClick. onClick either navigates to a sub-screen, deletes the log
 * file, or starts an activity for a result. Two activities report back through onActivityResult,
 * matched by request code: the ringtone picker, whose chosen URI and title are written to
 * Registry.storageManager and shown in ringtoneItem, and a document creator that receives a copy
 * of the log file. The view fields set in onCreateView are cleared again in onDestroyView.
 */
package ru.solnorix.vdv.ui.main.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import org.jetbrains.annotations.NotNull;

import app.util.AndroidVersionUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import app.data.settings.Registry;
import app.settings.listeners.NotificationsToggleListener;
import app.settings.listeners.WHRelationToggleListener;
import app.settings.listeners.SettingsTouchConsumer;
import app.settings.listeners.SettingsViewModel;
import app.logging.Logger;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

import ru.solnorix.myvizit.R;
import ru.solnorix.vdv.ui.custom_views.SettingItemView;
import ru.solnorix.vdv.utils.FsHelper;

public final class SettingsFragment extends Fragment implements View.OnClickListener
{
    public final String logTag = "SettingsFragment";
    /**
     * The two request codes must differ so onActivityResult can tell the ringtone picker's result
     * (1) from the log export's (2).
     */
    public final int ringtoneRequestCode = 1;
    public final int extractLogRequestCode = 2;

    /**
     * Created in the constructor but only resolved on the first getValue, so the view model is not
     * obtained until something first asks for it.
     */
    public final Lazy settingsViewModel;

    /**
     * Set in onCreateView and nulled in onDestroyView, so each use checks it for null first.
     */
    public SettingItemView ringtoneItem;
    public ConstraintLayout updateLayout;

    public static final int DEFAULT_INDEX;

    public SettingsFragment()
    {
        // The owner chain runs from OwnerFragmentProvider through ViewModelStoreOwnerProvider into
        // one lazy, and that lazy is handed to the store, extras and factory producers so all of
        // them see this fragment as the owner. LazyThreadSafetyMode.NONE adds no locking, so the
        // lazy should be read from one thread only.
        Fragment ownerFragment = this;
        OwnerFragmentProvider ownerFragmentProvider = new OwnerFragmentProvider(ownerFragment);
        Lazy lazyOwner = LazyKt.lazy(LazyThreadSafetyMode.NONE, new ViewModelStoreOwnerProvider(ownerFragmentProvider));
        this.settingsViewModel = FragmentViewModelLazyKt.createViewModelLazy(ownerFragment, Reflection.getOrCreateKotlinClass(SettingsViewModel.class), new ViewModelStoreProvider(lazyOwner), new DefaultCreationExtrasProvider(null, lazyOwner), new DefaultFactoryProvider(ownerFragment, lazyOwner));
    }

    /**
     * Resolves the lazy and casts the result; the first call obtains SettingsViewModel through the
     * producers given to createViewModelLazy.
     */
    public final SettingsViewModel getSettingsViewModel() {
        return (SettingsViewModel)this.settingsViewModel.getValue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The ringtone and log-export branches are separate checks, but because the request codes
        // differ, at most one of them acts on a given result.
        if (requestCode == this.ringtoneRequestCode) {
            // A cancelled picker leaves the stored ringtone untouched.
            if (resultCode == Activity.RESULT_OK) {
                // A successful result without data carries no picked URI, so the user is only told
                // that the ringtone could not be set.
                if (data == null) {
                    String errorText = getString(R.string.ringtoneSetError);
                    Toast.makeText(this.getContext(), errorText, Toast.LENGTH_LONG).show();
                } else {
                    Uri ringtoneUri = data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");

                    try {
                        Ringtone ringtone = RingtoneManager.getRingtone(this.getContext(), ringtoneUri);
                        String fileName = ringtone.getTitle(this.getContext());
                        SettingsViewModel viewModel = this.getSettingsViewModel();
                        // If the picked URI is null, the empty string is saved instead.
                        // onCreateView treats an empty string as unset and replaces it with the
                        // system default ringtone the next time the view is created.
                        String uriValue = ringtoneUri != null ? ringtoneUri.toString() : null;
                        if (uriValue == null) {
                            uriValue = "";
                        }

                        Objects.requireNonNull(viewModel);
                        // The URI and the title are stored separately. The title is shown here,
                        // but onCreateView works out the shown title again from the stored URI.
                        Registry.storageManager.setRingtoneUri(uriValue);
                        viewModel = this.getSettingsViewModel();
                        Intrinsics.checkNotNullExpressionValue(fileName, "fileName");
                        Objects.requireNonNull(viewModel);
                        Registry.storageManager.setRingtoneTitle(fileName);
                        SettingItemView ringtoneView = this.ringtoneItem;
                        if (ringtoneView != null) {
                            ringtoneView.setContentText(fileName);
                        }
                    } catch (IllegalStateException exception) {
                        String message = "Illegal state exception: " + exception;
                        Logger.log(Logger.INSTANCE, this.logTag, message, Logger.Importance.HIGH, false, 8);
                        if (this.getView() != null) {
                            Context context = this.requireContext();
                            Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                            AndroidVersionUtils.showToast(context, R.string.ringtoneSetError, Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        }

        // A copy needs a successful result that names a target document and an available context;
        // a cancelled document picker writes nothing.
        if (requestCode == this.extractLogRequestCode && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri outFile = data.getData();
            Context context = this.getContext();
            if (context != null) {
                if (outFile != null) {
                    Objects.requireNonNull(this.getSettingsViewModel());
                    // Copies the app's log file to the document the user picked
                    FsHelper.startFileExtraction(context, Uri.fromFile(new File(FsHelper.getLogFilePath(context))), outFile);
                }
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        // Without a host activity, the bare layout is returned with no listeners, no stored values
        // and no ringtone title, and ringtoneItem and updateLayout stay unset.
        if (this.getActivity() == null) {
            Intrinsics.checkNotNullExpressionValue(root, "root");
            return root;
        } else {
            this.updateLayout = root.findViewById(R.id.updateLayout);
            ConstraintLayout layout = this.updateLayout;
            if (layout != null) {
                layout.setOnTouchListener(SettingsTouchConsumer.INSTANCE);
            }

            TextView tvUpdateNote = root.findViewById(R.id.tvTitle);
            this.ringtoneItem = root.findViewById(R.id.itemRingtone);
            SettingItemView itemLanguage = root.findViewById(R.id.itemLanguage);
            SettingItemView itemConnection = root.findViewById(R.id.itemConnection);
            SettingItemView itemDatabase = root.findViewById(R.id.itemDatabase);
            SettingItemView itemThemes = root.findViewById(R.id.itemThemes);
            SettingItemView itemDeveloper = root.findViewById(R.id.itemDeveloper);
            SettingItemView itemAbout = root.findViewById(R.id.itemAbout);
            SettingItemView itemContacts = root.findViewById(R.id.itemContacts);
            // All rows and both log buttons share this fragment as their click listener, and
            // onClick tells them apart by view ID.
            SettingItemView ringtoneView = this.ringtoneItem;
            if (ringtoneView != null) {
                ringtoneView.setOnClickListener(this);
            }

            itemLanguage.setOnClickListener(this);
            itemConnection.setOnClickListener(this);
            itemDatabase.setOnClickListener(this);
            itemThemes.setOnClickListener(this);
            itemDeveloper.setOnClickListener(this);
            itemAbout.setOnClickListener(this);
            itemContacts.setOnClickListener(this);
            root.findViewById(R.id.btExtractLog).setOnClickListener(this);
            root.findViewById(R.id.btClearLog).setOnClickListener(this);
            CheckBox cbNotifications = root.findViewById(R.id.cbNotifications);
            // Each checkbox gets its stored value before its listener is attached, so setting the
            // initial state does not fire the listener and write the value back.
            Objects.requireNonNull(this.getSettingsViewModel());
            cbNotifications.setChecked(Registry.storageManager.isNotificationsEnabled());
            cbNotifications.setOnCheckedChangeListener(new NotificationsToggleListener(this));
            CheckBox cbAllowChangingWHRelation = root.findViewById(R.id.cbAllowChangingWHRelation);
            Objects.requireNonNull(this.getSettingsViewModel());
            cbAllowChangingWHRelation.setChecked(Registry.storageManager.isWHRelationChangeAllowed());
            cbAllowChangingWHRelation.setOnCheckedChangeListener(new WHRelationToggleListener(this));
            String ringtoneTitle;
            // An empty stored ringtone URI counts as unset. The system default ringtone URI is
            // saved in its place and its title is shown, so later views take the else branch. Only
            // the URI is saved here, not the title.
            if (Intrinsics.areEqual(this.getSettingsViewModel().getRingtoneUri(), "")) {
                Ringtone defaultRingtone = RingtoneManager.getRingtone(this.getContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                SettingsViewModel viewModel = this.getSettingsViewModel();
                String defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
                Intrinsics.checkNotNullExpressionValue(defaultUri, "getDefaultUri(RingtoneMa…TYPE_RINGTONE).toString()");
                Objects.requireNonNull(viewModel);
                Registry.storageManager.setRingtoneUri(defaultUri);
                ringtoneTitle = defaultRingtone.getTitle(this.getContext());
                ringtoneView = this.ringtoneItem;
                if (ringtoneView != null) {
                    ringtoneView.setContentText(ringtoneTitle);
                }
            } else {
                // The title shown is looked up from the stored URI each time rather than read from
                // the stored title.
                Uri ringtoneUri = Uri.parse(this.getSettingsViewModel().getRingtoneUri());
                ringtoneTitle = RingtoneManager.getRingtone(this.getContext(), ringtoneUri).getTitle(this.getContext());
                ringtoneView = this.ringtoneItem;
                if (ringtoneView != null) {
                    ringtoneView.setContentText(ringtoneTitle);
                }
            }

            Objects.requireNonNull(this.getSettingsViewModel());
            // The stored language is first mapped to a two-letter code and only then to a row
            // title; an ordinal outside 0 to 2 throws NoWhenBranchMatchedException.
            int languageOrdinal = Registry.storageManager.getLanguage().ordinal();
            String languageCode;
            // 0 follows the device locale, 1 is Russian, 2 is English
            if (languageOrdinal != 0) {
                if (languageOrdinal != 1) {
                    if (languageOrdinal != 2) {
                        throw new NoWhenBranchMatchedException();
                    }
                    languageCode = "en";
                } else {
                    languageCode = "ru";
                }
            } else {
                languageCode = Locale.getDefault().getLanguage();
                Intrinsics.checkNotNullExpressionValue(languageCode, "getDefault().language");
            }

            // The title follows the resolved code, not the stored ordinal. For example, with
            // ordinal 0 and a device locale of "ru" the row shows languageRussian, while with a
            // device locale of "de" it shows languageDevice.
            int languageTitle;
            if (Intrinsics.areEqual(languageCode, "ru")) {
                languageTitle = R.string.languageRussian;
            } else if (Intrinsics.areEqual(languageCode, "en")) {
                languageTitle = R.string.languageEnglish;
            } else {
                languageTitle = R.string.languageDevice;
            }

            itemLanguage.setContentText(this.getString(languageTitle));
            Intrinsics.checkNotNullExpressionValue(root, "root");
            return root;
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references keeps the fragment from holding on to its view hierarchy
        // after that view is destroyed.
        super.onDestroyView();
        this.ringtoneItem = null;
        this.updateLayout = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(@NotNull View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Dispatches on view ID; any ID without a case is ignored.
        switch(v.getId()) {
            case R.id.btClearLog:
                // A context is needed to find the log path. The file is only deleted, and no
                // message is shown either way.
                Context context = this.getContext();
                if (context != null) {
                    Objects.requireNonNull(this.getSettingsViewModel());
                    new File(FsHelper.getLogFilePath(context)).delete();
                }
                break;
            case R.id.btExtractLog:
                // Lets the user create a plain-text document. Its URI comes back in
                // onActivityResult under extractLogRequestCode, where the log is copied into it.
                Intent chooseFileIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                chooseFileIntent.setType("text/plain");
                chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                this.startActivityForResult(chooseFileIntent, this.extractLogRequestCode);
                break;
            case R.id.itemAbout:
                // Each navigation case acts only while the fragment has a view, because the
                // NavController is found from that view.
                if (this.getView() != null) {
                    View view = this.getView();
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.about, null, null);
                }
                break;
            case R.id.itemConnection:
                if (this.getView() != null) {
                    View view = this.getView();
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.connection_settings, null, null);
                }
                break;
            case R.id.itemContacts:
                if (this.getView() != null) {
                    View view = this.getView();
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.contacts, null, null);
                }
                break;
            case R.id.itemDatabase:
                if (this.getView() != null) {
                    View view = this.getView();
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.database_settings, null, null);
                }
                break;
            case R.id.itemDeveloper:
                if (this.getView() != null) {
                    View view = this.getView();
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.developer, null, null);
                }
                break;
            case R.id.itemLanguage:
                if (this.getView() != null) {
                    View view = this.getView();
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.set_language, null, null);
                }
                break;
            case R.id.itemRingtone:
                // The picker hides the silent entry, offers the default entry and starts on the
                // stored URI. Its choice comes back to onActivityResult under ringtoneRequestCode.
                // If the device has no picker activity, the user gets an error toast and a log
                // entry is written instead.
                Intent changeRingtoneActivity = new Intent("android.intent.action.RINGTONE_PICKER");
                changeRingtoneActivity.putExtra("android.intent.extra.ringtone.TITLE", this.getString(R.string.titlePickRingtone));
                changeRingtoneActivity.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
                changeRingtoneActivity.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
                changeRingtoneActivity.putExtra("android.intent.extra.ringtone.TYPE", RingtoneManager.TYPE_RINGTONE);
                changeRingtoneActivity.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(this.getSettingsViewModel().getRingtoneUri()));

                try {
                    this.startActivityForResult(changeRingtoneActivity, this.ringtoneRequestCode);
                } catch (ActivityNotFoundException exception) {
                    String message = "Activity not found exception: " + exception;
                    Toast.makeText(this.getContext(), this.getString(R.string.ringtoneSetError), Toast.LENGTH_LONG).show();
                    Logger.log(Logger.INSTANCE, this.logTag, message, Logger.Importance.HIGH, false, 8);
                }
                break;
            case R.id.itemThemes:
                if (this.getView() != null) {
                    View view = this.getView();
                    NavController navController = Navigation.findNavController(view);
                    navController.navigate(R.id.themes, null, null);
                }
        }
    }

    static {
        DEFAULT_INDEX = 0;
    }
}
