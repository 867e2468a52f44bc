/*
 * Hosts a navigation graph of address screens, picks the first screen from intent extras and the
 * user's default address, then reacts to LiveData from AddressViewModel. Destination, pop, title
 * and step values posted by the fragments drive navigation, the toolbar, the progress dialog,
 * contact picking and address submission. The NavController is created lazily on the first
 * navigateTo, and that first target becomes the graph's start destination. That start id is saved
 * across recreation and restored in onCreate. Leaving from the start destination reports the
 * selected address to the workflow and releases the AddressCache entry keyed by contextTag. A
 * "finish_activity" broadcast with a matching contextTag closes the screen.
 */
package com.jallator.shippingaddress.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.validation.AddressDecoder;
import com.jallator.shippingaddress.view.fragment.BaseAddressFragment;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.PermissionManager;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;

/**
 * This activity displays the different user address views.
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * Serves as both the permission request code and the contact-pick activity request code;
     * onActivityResult matches on it to recognise the picker's reply.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 2000;

    private Toolbar toolbar2;

    /**
     * Obtained through ViewModelProvider, so it outlives configuration changes; it carries
     * contextTag, needCheckCancelAddress, the selected address and the LiveData observed in
     * onCreate.
     */
    private AddressViewModel viewModel;

    /**
     * Stays null until the first navigateTo or the restore branch of onCreate creates it from the
     * nav host.
     */
    private NavController navController;

    /**
     * Built with no top-level destination ids and shared by the action bar setup and
     * onSupportNavigateUp.
     */
    private AppBarConfiguration appBarConfiguration;

    /**
     * Created on the first showProgress and reused afterwards, so every show and hide acts on the
     * same dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Rebuilds the session from the name and email written by onSaveInstanceState before the
        // rest of onCreate runs; on a first launch the bundle is null and nothing happens.
        restoreState(savedInstanceState);

        // Paired with unregisterReceiver in onCleanup; the receiver closes this screen only for a
        // broadcast carrying the same contextTag.
        registerReceiver(finishReceiver, new IntentFilter("finish_activity"));

        setContentView(R.layout.activity_shipping_address);

        toolbar2 = findViewById(R.id.toolbar2);
        // The toolbar must be the support action bar before setupActionBarWithNavController is
        // called, whether from navigateTo or the restore branch below.
        setSupportActionBar(toolbar2);

        appBarConfiguration = new AppBarConfiguration.Builder().build();

        viewModel = new ViewModelProvider(this).get(AddressViewModel.class);

        // contextTag keys AddressCache entries and matches finish broadcasts;
        // needCheckCancelAddress defaults to false, so a back press only triggers a submit when
        // the caller asked for the check.
        viewModel.contextTag = getIntent().getStringExtra("contextTag");
        viewModel.needCheckCancelAddress = getIntent().getBooleanExtra("needCheckCancelAddress", false);

        // Notify the view to navigate to different destinations.
        viewModel.getDestination().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer fragmentId) {
                navigateTo(fragmentId);
            }
        });

        // Pop the back stack to the given destination, or go back one step when none is given.
        viewModel.getPopDestination().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer popDestination) {
                if (navController != null) {
                    if (popDestination == null) {
                        navController.popBackStack();
                    } else {
                        // With inclusive set to false, popDestination itself stays on the stack
                        // and becomes the visible screen.
                        navController.popBackStack(popDestination, false);
                    }
                }
            }
        });

        // Notify the activity to update the navbar title.
        viewModel.getToolbarTitle().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String title) {
                toolbar2.setTitle(title);
            }
        });

        // Handle cross-fragment view operations.
        viewModel.getStep().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer step) {
                // Step 1 opens the contact picker, asking for READ_CONTACTS first if needed; 2 and
                // 3 show and hide the progress dialog; 5 pops to the start; 6 submits without
                // forceExit. Any other value is ignored.
                if (1 == step) {
                    String[] permissionStrings = new String[]{
                            Manifest.permission.READ_CONTACTS
                    };

                    // With the permission already held, the picker opens at once; otherwise
                    // onRequestPermissionsResult opens it once every permission is granted.
                    if (PermissionManager.getInstance().hasPermissions(ShippingAddressActivity.this, permissionStrings)) {
                        pickContact();
                    } else {
                        PermissionManager.getInstance().requestPermissions(ShippingAddressActivity.this,
                                permissionStrings,
                                REQUEST_CODE_PICK_CONTACT,
                                true);
                    }
                } else if (2 == step) {
                    showProgress();
                } else if (3 == step) {
                    hideProgress();
                } else if (5 == step) {
                    // Return to the start destination of the graph.
                    int startDestination = navController.getGraph().getStartDestination();
                    navController.popBackStack(startDestination, false);
                } else if (6 == step) {
                    // With forceExit false, a plain successful check pops to the start through
                    // step 5 and caches the result instead of leaving.
                    submitAddress(false);
                }
            }
        });

        // The key is only written when a NavController existed at save time; without it, the first
        // screen is chosen again from the intent, as on a first launch.
        if (savedInstanceState == null || !savedInstanceState.containsKey("saveInstance_startFragment")) {
            showInitialScreen();
        } else {
            // Reinflates the workflow's graph with the saved start destination, so the
            // start-destination check in onBackPressed and the step 5 pop target the same screen
            // as before recreation.
            navController = Navigation.findNavController(this, R.id.navHostFragment);
            NavGraph graph = navController.getNavInflater().inflate(CurrentUser.getWorkflow().getPageId());
            graph.setStartDestination(savedInstanceState.getInt("saveInstance_startFragment"));
            navController.setGraph(graph);
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        }
    }

    // Decide the target screen for showing.
    private void showInitialScreen() {
        // The flags are tested in order editAddress, newAddress, verifyAddress, and the first true
        // one wins; for example, an intent with both editAddress and newAddress set opens the edit
        // screen.
        if (getIntent().getBooleanExtra("editAddress", false)) {
            String addressId = getIntent().getStringExtra("addressId");
            // The selected address is set before navigating so the destination fragment can read
            // it from the shared view model.
            viewModel.setSelectedAddress(AddressManager.getInstance().getAddressById(addressId));
            navigateTo(R.id.editAddressFragment);
        } else if (getIntent().getBooleanExtra("newAddress", false)) {
            navigateTo(R.id.newAddressFragment);
        } else if (getIntent().getBooleanExtra("verifyAddress", false)) {
            String verifyAddressId = getIntent().getStringExtra("addressId");
            viewModel.setSelectedAddress(AddressManager.getInstance().getAddressById(verifyAddressId));
            navigateTo(R.id.verifyAddressFragment);
        } else {
            // Look up the user's default address.
            final String email = CurrentUser.getUserEmail();
            final ShippingAddress savedAddress = AddressManager.getInstance().getDefaultAddress(email);

            // If the user has an address, show it (or the address selection screen);
            // else if addresses are still loading, show the loading view and wait for them;
            // else if there is a last edited address, show it;
            // else jump into the new address input screen.
            if (savedAddress != null) {
                viewModel.setSelectedAddress(savedAddress);

                // The selection screen opens with the default address selected; an addressId extra
                // replaces it only when found and its hidden flag is not "Y", otherwise the
                // default stays.
                if (getIntent().getBooleanExtra("selectAddress", false)) {
                    navigateTo(R.id.selectAddressFragment);

                    String selectAddressId = getIntent().getStringExtra("addressId");
                    if (selectAddressId != null) {
                        ShippingAddress address = AddressManager.getInstance().getAddressById(selectAddressId);
                        if (address != null && !"Y".equals(address.hidden)) {
                            viewModel.setSelectedAddress(address);
                        } else {
                            viewModel.setSelectedAddress(savedAddress);
                        }
                    }
                } else {
                    navigateTo(R.id.savedAddressFragment);
                }
            } else if (!AddressRepository.getInstance().isLoading()) {
                // No default address and no load running: reopen the last edited address for
                // editing, or start a new one.
                if (AddressCache.getLastEditAddress() != null) {
                    viewModel.setSelectedAddress(AddressCache.getLastEditAddress());
                    navigateTo(R.id.editAddressFragment);
                } else {
                    navigateTo(R.id.newAddressFragment);
                }
            } else {
                // Addresses are still loading, so the dialog stays up until the repository's
                // completion callback runs the same decision again against the loaded data.
                showProgress();

                AddressRepository.getInstance().setCompletionListener(
                        new AddressRepository.CompletionCallback() {
                            @Override
                            public void onComplete() {
                                hideProgress();

                                // Uses the email captured before the load began, so the lookup
                                // matches the user the screen was opened for.
                                ShippingAddress address = AddressManager.getInstance().getDefaultAddress(email);
                                if (address != null) {
                                    viewModel.setSelectedAddress(address);
                                    if (getIntent().getBooleanExtra("selectAddress", false)) {
                                        navigateTo(R.id.selectAddressFragment);

                                        String selectAddressId = getIntent().getStringExtra("addressId");
                                        ShippingAddress selected = selectAddressId != null
                                                ? AddressManager.getInstance().getAddressById(selectAddressId) : null;
                                        // Same filter as the synchronous path; an unknown or
                                        // hidden id leaves the default address selected.
                                        if (selected != null && !"Y".equals(selected.hidden)) {
                                            viewModel.setSelectedAddress(selected);
                                        }
                                    } else {
                                        navigateTo(R.id.savedAddressFragment);
                                    }
                                } else if (AddressCache.getLastEditAddress() != null) {
                                    viewModel.setSelectedAddress(AddressCache.getLastEditAddress());
                                    navigateTo(R.id.editAddressFragment);
                                } else {
                                    navigateTo(R.id.newAddressFragment);
                                }
                            }
                        });
            }
        }
    }

    /**
     * Ends the flow after the check that a back press started: the workflow hears that no address
     * was chosen, and the cache entry is released.
     */
    private void leaveAfterCheck() {
        // Runs the same release as onBackPressed but calls super.onBackPressed directly, skipping
        // this class's check, which would otherwise start another submit.
        CurrentUser.getWorkflow().cancelAddressSelect(viewModel.getSelectedAddressValue());
        AddressCache.release(viewModel.contextTag);
        super.onBackPressed();
    }

    private void submitAddress(boolean forceExit) {
        ShippingAddress address = viewModel.getSelectedAddressValue();

        // Prison addresses return to the selection screen and are confirmed under contextTag
        // without a server call or progress dialog.
        if (address.isPrisonAddress) {
            // Prison addresses skip the address check.
            navController.popBackStack(R.id.selectAddressFragment, false);

            AddressManager.getInstance().onAddressConfirmed(this, viewModel.contextTag);
        } else {
            // The dialog is shown before the asynchronous check, and both callbacks hide it first,
            // whatever the outcome.
            showProgress();

            AddressManager.getInstance()
                    .verifyAddress(address,
                            new CartAddressStore.AddressCallback() {
                                @Override
                                public void onAddressResult(ShippingAddress address,
                                                            boolean inmateCheck,
                                                            boolean isAVSAddUpdate,
                                                            boolean isAddressDiff,
                                                            boolean isAVSVerify) {
                                    hideProgress();

                                    // isAVSVerify sends the user to the verify screen. Otherwise
                                    // an inmate check confirms like a prison address, forceExit
                                    // reports the address to the workflow and leaves, and the
                                    // default case pops to the start through step 5 and caches the
                                    // result.
                                    if (!isAVSVerify) {
                                        // When isAVSVerify is true, forceExit has no effect and
                                        // the user stays in the flow on the verify screen.
                                        if (inmateCheck) {
                                            navController.popBackStack(R.id.selectAddressFragment, false);
                                            AddressManager.getInstance().onAddressConfirmed(ShippingAddressActivity.this, viewModel.contextTag);
                                        } else if (forceExit) {
                                            leaveAfterCheck();
                                        } else {
                                            // Step 5 goes through the step observer, which pops
                                            // back to the graph's start destination, and the
                                            // checked address is then stored under contextTag.
                                            viewModel.setStep(5);
                                            AddressCache.onAddressGot(viewModel.contextTag, address);
                                        }
                                    } else {
                                        navigateTo(R.id.verifyAddressFragment);
                                    }
                                }

                                @Override
                                public void onAddressError(String errorMessage) {
                                    hideProgress();
                                    // The error text from the check is shown as a short toast.
                                    Toast.makeText(ShippingAddressActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                    // With forceExit set, the screen closes even after a failed
                                    // check, so the back press that started it still ends the
                                    // flow.
                                    if (forceExit) {
                                        leaveAfterCheck();
                                    }
                                }
                            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hands the view model to the workflow each time the activity comes back to the
        // foreground.
        CurrentUser.getWorkflow().setView(viewModel);
    }


    /**
     * Leaving from the start destination reports the shown address to the workflow as the screen
     * closes and releases the cache entry. A flow with needCheckCancelAddress set that still needs prison
     * verification submits first instead of leaving.
     */
    @Override
    public void onBackPressed() {
        // Hide the soft keyboard before leaving.
        StatusBarUtils.hideSoftKeyboard(this);

        NavDestination currentDestination = navController.getCurrentDestination();

        // Only the graph's start destination ends the flow here; deeper screens just pop one step
        // through super.onBackPressed.
        if (currentDestination != null && currentDestination.getId() == navController.getGraph().getStartDestination()) {

            // Here the back press is consumed, and leaving happens in submitAddress's callbacks:
            // leaveAfterCheck on a plain result or an error, while inmate and verify results keep
            // the screen open.
            if (viewModel.needCheckCancelAddress && AddressCache.isNeedPrisonVerify(viewModel.contextTag)) {
                submitAddress(true);
                return;
            }

            // The address currently selected in the view model is what the workflow receives as
            // the screen closes.
            CurrentUser.getWorkflow().cancelAddressSelect(viewModel.getSelectedAddressValue());
            AddressCache.release(viewModel.contextTag);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow runs through onBackPressed, so it gets the same start-destination
        // checks and release as the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Falls back to the default handling when the NavController cannot navigate up.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    private void navigateTo(int destinationId) {
        // The first call makes destinationId the graph's start, so the first screen shown is the
        // start destination; for example, showInitialScreen calling with newAddressFragment makes
        // that screen the one whose back press ends the flow.
        if (navController == null) {
            navController = Navigation.findNavController(this, R.id.navHostFragment);
            NavGraph graph = navController.getNavInflater().inflate(CurrentUser.getWorkflow().getPageId());
            graph.setStartDestination(destinationId);
            navController.setGraph(graph);

            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        }

        // When destinationId is not a node in the graph, target is null and the toolbar title is
        // left unchanged.
        NavDestination target = navController.getGraph().findNode(destinationId);
        NavDestination currentDestination = navController.getCurrentDestination();

        if (target != null) {
            String title = String.valueOf(target.getLabel());
            toolbar2.setTitle(title);
        }

        // Nothing to compare against yet, so no navigation happens after the graph is set.
        if (currentDestination == null) {
            return;
        }

        // Navigating to the screen already shown does not stack a copy; the current
        // BaseAddressFragment's onBack handles it instead.
        if (currentDestination.getId() != destinationId) {
            NavOptions.Builder builder = new NavOptions.Builder();
            // push_right_in plays when the new screen enters and push_right_out when it is later
            // popped.
            builder.setEnterAnim(R.anim.push_right_in).setPopExitAnim(R.anim.push_right_out);
            navController.navigate(destinationId, null, builder.build());
        } else {
            BaseAddressFragment fragment = findCurrentFragment();
            if (fragment != null) {
                fragment.onBack();
            }
        }
    }

    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // When no installed app handles the pick intent, nothing is launched and the request is
        // dropped silently.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or any other request code is ignored; a picked contact is decoded into
        // a ShippingAddress and posted as the preview address.
        if (requestCode == REQUEST_CODE_PICK_CONTACT && resultCode == RESULT_OK) {
            ShippingAddress contact = AddressDecoder.decode(this,
                    data.getData());
            viewModel.setPreviewAddress(contact);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request code is not checked here; the picker opens only when every requested
        // permission was granted.
        if (PermissionManager.getInstance().isAllGranted(grantResults)) {
            pickContact();
        }
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String tag = intent.getStringExtra("contextTag");

            // Every screen that registered the receiver hears the broadcast, but only the one
            // whose contextTag equals the extra finishes.
            if (action.equals("finish_activity")) {
                if (viewModel.contextTag.equals(tag)) {
                    ShippingAddressActivity.this.finish();
                }
            }
        }
    };

    private void showProgress() {
        // Skips showing a dialog on a destroyed activity, which an asynchronous callback can reach
        // after teardown.
        if (isDestroyed()) return;

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.prog_addr_server_processing));
            // Not cancelable, so the user cannot dismiss it while a request runs; only
            // hideProgress closes it.
            progressDialog.setCancelable(false);
        }

        progressDialog.show();
    }

    private void hideProgress() {
        // Calling it when no dialog was created or it is already hidden does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private BaseAddressFragment findCurrentFragment() {
        // The nav host's primary navigation fragment is the current destination; null is returned
        // when it is not a BaseAddressFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.navHostFragment);
        if (fragment != null && fragment.getChildFragmentManager().getPrimaryNavigationFragment() instanceof BaseAddressFragment) {
            return (BaseAddressFragment) fragment.getChildFragmentManager().getPrimaryNavigationFragment();
        }

        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match restoreState exactly, including the capital S in the first one.
        savedInstanceState.putString("SaveInstance_firstName", CurrentUser.getUserFirstName());
        savedInstanceState.putString("saveInstance_lastName", CurrentUser.getUserLastName());
        savedInstanceState.putString("saveInstance_email", CurrentUser.getUserEmail());

        if (navController != null) {
            // Saved only once a graph exists; onCreate uses the key's presence to choose between
            // restoring and choosing a fresh first screen.
            savedInstanceState.putInt("saveInstance_startFragment", navController.getGraph().getStartDestination());
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            CurrentUser.SessionBuilder builder = new CurrentUser.SessionBuilder();
            // The saved name and email rebuild a session that is handed to AddressManager.
            builder.setUserInfo(savedInstanceState.getString("SaveInstance_firstName"),
                    savedInstanceState.getString("saveInstance_lastName"),
                    savedInstanceState.getString("saveInstance_email"));
            AddressManager.getInstance().setSession(builder.build());
        }
    }

    @Override
    protected void onCleanup() {
        // Dismisses any open dialog and disposes the repository before the receiver registered in
        // onCreate is unregistered.
        hideProgress();

        AddressRepository.getInstance().dispose();

        unregisterReceiver(finishReceiver);
    }
}
