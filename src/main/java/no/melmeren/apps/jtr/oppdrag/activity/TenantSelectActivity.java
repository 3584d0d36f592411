/*
 * Lets the user choose a tenant. It listens to the application's tenant list, its login state and
 * the radio group selection. Each tenant-list emission rebuilds one radio button per tenant, with
 * the tenant id stored as the button's tag. Checking a button records that id in selectedTenantId
 * and enables the select button. Clicking the button hands the id to application.setTenantId.
 * Moving on to MainActivity happens only in the login-state subscription, once it sees a tenantId
 * above zero.
 */
package no.melmeren.apps.jtr.oppdrag.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxRadioGroup;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.Tenant;

public class TenantSelectActivity extends BaseActivity {

    private RadioGroup tenantsRadioGroup;
    private View selectButton;
    private View spinner;
    private int selectedTenantId;
    private JtrApplication application;

    @Override
    protected boolean requiresTenantId() {
        // Returns false because this is the screen where a tenant id gets chosen.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenant_select);
        application = (JtrApplication)getApplication();
        tenantsRadioGroup = findViewById(R.id.tenants_container);
        selectButton = findViewById(R.id.select_button);
        spinner = findViewById(R.id.spinner);

        // Stays disabled until a button whose tag holds a positive tenant id is checked.
        selectButton.setEnabled(false);
        application.getTenantsObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(tenants -> setupTenantsRadioGroup(tenants));
        application.getLoginStateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(loginState -> {
                    // If a tenant is selected, go to main
                    if (loginState.tenantId > 0) {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    }
                });

        RxRadioGroup.checkedChanges(tenantsRadioGroup)
                .compose(bindToLifecycle())
                .subscribe(checkedId -> {
                    // A RadioGroup reports -1 when nothing is checked, and that is skipped. The
                    // cast needs the tag set in setupTenantsRadioGroup to hold an int tenant id.
                    // The buttons get no explicit id, so findViewById works with the id the
                    // RadioGroup assigns to the child.
                    if (checkedId >= 0) {
                        int tenantId = (int)tenantsRadioGroup.findViewById(checkedId).getTag();
                        selectedTenantId = tenantId;
                        selectButton.setEnabled(tenantId > 0);
                    }
                });
    }

    /**
     * A null list means the tenants are not loaded yet, so only the spinner shows. An empty list
     * hides the spinner and leaves no buttons. Each call clears the old buttons first, so a new
     * emission replaces the list instead of adding to it.
     */
    private void setupTenantsRadioGroup(List<Tenant> tenants) {
        tenantsRadioGroup.removeAllViews();
        if (tenants != null) {
            spinner.setVisibility(View.GONE);
            for (Tenant tenant : tenants) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(tenant.name);
                radioButton.setTag(tenant.id);
                tenantsRadioGroup.addView(radioButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } else {
            spinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This only stores the id. The screen moves on when the login-state subscription in
        // onCreate later sees a tenantId above zero.
        RxView.clicks(selectButton)
                .compose(bindToLifecycle())
                .subscribe(o -> application.setTenantId(selectedTenantId));
    }
}
