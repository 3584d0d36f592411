/*
 * Shows lightweight assignments in a RecyclerView, one row each, with type icon, addresses, date,
 * display id and a coloured status label. Rows report taps and edit choices through two Rx streams
 * that callers subscribe to, while deletes go through a confirmation dialog to the application's
 * sync manager. onCreateViewHolder wires the click streams once per row and reads the assignment
 * from the row's tag, which onBindViewHolder sets each time the row is reused. Edit and delete
 * entries appear only when the constructor flags allow them and the current user's admin role or
 * ownership permits.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.sync.DeleteAssignmentMutation;

public class AssignmentsAdapter extends RecyclerView.Adapter<AssignmentsAdapter.ViewHolder> {

    /**
     * Used both as menu item ids when the popup is built and as the cases that pick the action
     * when an item is chosen.
     */
    public static final int MENU_ITEM_ID_EDIT = 1;
    public static final int MENU_ITEM_ID_DELETE = 2;

    /**
     * Starts empty, so the adapter reports zero rows until updateAssignments is called; after that
     * it holds the caller's own list.
     */
    List<LightweightAssignment> assignments = new ArrayList<>();

    /**
     * Row taps and edit choices from every row are pushed into these subjects, and callers see
     * them only through the getters below.
     */
    private PublishSubject<LightweightAssignment> itemClickSubject;
    private PublishSubject<LightweightAssignment> itemEditSubject;

    /**
     * Formats weekday, two-digit day and month in the application's locale, shared by all rows.
     */
    final SimpleDateFormat dateFormat;
    private final boolean showEdit;
    private final boolean showDelete;
    private JtrApplication application;

    /**
     * Looks up each child view of an inflated row once, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewGroup itemView;
        ImageView typeIconView;
        TextView address1View;
        TextView address2View;
        TextView dateView;
        TextView displayIdView;
        TextView statusView;
        View optionsView;

        ViewHolder(ViewGroup itemView) {
            super(itemView);
            this.itemView = itemView;
            typeIconView = itemView.findViewById(R.id.type_icon);
            address1View = itemView.findViewById(R.id.address_1);
            address2View = itemView.findViewById(R.id.address_2);
            dateView = itemView.findViewById(R.id.date);
            displayIdView = itemView.findViewById(R.id.display_id);
            statusView = itemView.findViewById(R.id.status);
            optionsView = itemView.findViewById(R.id.options);
        }
    }


    /**
     * showEdit and showDelete only allow the options; each also needs the user checks in
     * showOptionEdit and showOptionDelete.
     */
    public AssignmentsAdapter(JtrApplication application, boolean showEdit, boolean showDelete) {
        this.itemClickSubject = PublishSubject.create();
        this.itemEditSubject = PublishSubject.create();

        dateFormat = new SimpleDateFormat("EEE dd. MMM", application.getLocale());

        this.application = application;
        this.showEdit = showEdit;
        this.showDelete = showDelete;
    }

    /**
     * hide() hands out a plain Observable, so subscribers cannot push items into the subject
     * themselves.
     */
    public Observable<LightweightAssignment> getViewClickedObservable() {
        return itemClickSubject.hide();
    }
    public Observable<LightweightAssignment> getItemEditObservable() {
        return itemEditSubject.hide();
    }

    /**
     * Replaces the list without diffing, so notifyDataSetChanged rebinds every visible row.
     */
    public void updateAssignments(List<LightweightAssignment> newAssignemnts) {
        this.assignments = newAssignemnts;
        this.notifyDataSetChanged();
    }

    @Override
    public AssignmentsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        final ViewGroup itemView = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_assignment, parent, false);

        // Requires the RecyclerView to sit two parent levels below a ViewPager; otherwise this
        // cast throws ClassCastException.
        final ViewPager viewPager = (ViewPager) parent.getParent().getParent();

        // The subscription ends when the pager leaves the window; the tag read at tap time is the
        // assignment most recently bound to this row, so a recycled row reports its current item.
        RxView.clicks(itemView)
                .takeUntil(RxView.detaches(viewPager))
                .map(unit -> (LightweightAssignment) itemView.getTag())
                .subscribe(itemClickSubject);

        final ViewHolder viewHolder = new ViewHolder(itemView);

        // The visibility the inflated options view has here decides the wiring: VISIBLE gives a
        // tappable options button, GONE moves the menu to a long press on the whole row, and
        // INVISIBLE wires neither.
        switch (viewHolder.optionsView.getVisibility()) {
            case View.VISIBLE:
                RxView.clicks(viewHolder.optionsView)
                    .takeUntil(RxView.detaches(viewPager))
                    .map(unit -> (LightweightAssignment) itemView.getTag())
                    .subscribe(assignment -> showOptionsPopup(assignment, parent, viewHolder.optionsView));
                break;
            case View.GONE:
                RxView.longClicks(itemView)
                        .takeUntil(RxView.detaches(viewPager))
                        .map(unit -> (LightweightAssignment) itemView.getTag())
                        .subscribe(assignment -> showOptionsPopup(assignment, parent, itemView));
                break;
        }

        return viewHolder;
    }

    /**
     * The menu is built fresh on each open, so the permission checks use the current user and the
     * assignment as it is now.
     */
    private void showOptionsPopup(LightweightAssignment assignment, ViewGroup parent, View anchor) {
        PopupMenu popup = new PopupMenu(parent.getContext(), anchor);

        if (this.showOptionEdit()) {
            popup.getMenu().add(1, MENU_ITEM_ID_EDIT, 1,
                    "Rediger");
        }
        if (showOptionDelete(assignment)) {
            popup.getMenu().add(1, MENU_ITEM_ID_DELETE, 2,
                    "Slett");
        }

        // Returns true for every item to mark the click handled; edit is only emitted, while
        // delete first asks for confirmation.
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case MENU_ITEM_ID_EDIT:
                    itemEditSubject.onNext(assignment);
                    break;
                case MENU_ITEM_ID_DELETE:
                    String title;
                    // A null or empty first address gives the unspecified-address title instead.
                    if (assignment.address1 != null && assignment.address1.length() > 0) {
                        title = "Slett oppdrag i " + assignment.address1 + "?";
                    } else {
                        title = "Slett oppdrag på uspesifisert adresse?";
                    }

                    new AlertDialog.Builder(parent.getContext())
                        .setTitle(title)
                        .setPositiveButton("Slett", (dialog, which) -> {
                            // The delete reaches the data as a mutation keyed by uuid; this
                            // adapter does not remove the row itself, the list changes only when
                            // updateAssignments is called again.
                            application.getModelSyncManager().applyMutation(new DeleteAssignmentMutation(assignment.uuid));
                        })
                        .setNegativeButton("Avbryt", (dialog, which) -> {
                            dialog.cancel();
                        })
                        .show();

                    break;
            }
            return true;
        });

        popup.show();
    }

    @Override
    public void onBindViewHolder(AssignmentsAdapter.ViewHolder holder, int position) {
        LightweightAssignment assignment = assignments.get(position);
        // The click streams set up in onCreateViewHolder read this tag, so it must be set on every
        // bind.
        holder.itemView.setTag(assignment);

        switch (assignment.type) {
            case flushing:
                holder.typeIconView.setImageResource(R.drawable.icon_flushing);
                break;
            case inspection:
                holder.typeIconView.setImageResource(R.drawable.icon_inspection);
                break;
            case post_renewal:
                holder.typeIconView.setImageResource(R.drawable.icon_post_renewal);
                break;
            case pumping:
                holder.typeIconView.setImageResource(R.drawable.icon_pumping);
                break;
            case waste_disposal:
                holder.typeIconView.setImageResource(R.drawable.icon_waste_disposal);
                break;
            case tank_report:
                holder.typeIconView.setImageResource(R.drawable.icon_tank_report);
                break;
        }

        // A null or empty first address shows a placeholder.
        holder.address1View.setText(assignment.address1 != null && assignment.address1.length() > 0 ?
                assignment.address1 : "(ikke spesifisert)");
        holder.address2View.setText(assignment.address2);
        // date is read as seconds and turned into milliseconds; the 1000L factor makes the product
        // a long, so 3,000,000 seconds become 3,000,000,000 ms, beyond the int range.
        holder.dateView.setText(dateFormat.format(new Date(assignment.date * 1000L)));

        holder.displayIdView.setText(assignment.display_id);

        // A missing status is written back into the assignment as in_progress, so the status
        // switch below and later binds see that value.
        if (assignment.status == null) {
            assignment.status = LightweightAssignment.Status.in_progress;
        }

        // A GONE options view marks long-press mode and is left as it is; otherwise it becomes
        // INVISIBLE when the user has no options, keeping its space in the row, or VISIBLE when
        // there are some.
        View optionsView = holder.optionsView.findViewById(R.id.options);
        if (optionsView.getVisibility() != View.GONE) {
            if (!hasOptions(assignment)) {
                optionsView.setVisibility(View.INVISIBLE);
            } else {
                optionsView.setVisibility(View.VISIBLE);
            }
        }

        // Each status sets its own label and background; only draft uses grey text, the others
        // white.
        switch (assignment.status) {
            case draft:
                holder.statusView.setText("UTKAST");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_draft);
                //noinspection deprecation
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(R.color.warm_grey));
                break;

            case in_progress:
                holder.statusView.setText("PÅBEGYNT");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_in_progress);
                //noinspection deprecation
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(android.R.color.white));
                break;

            case completed:
                holder.statusView.setText("UTFØRT");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_completed);
                //noinspection deprecation
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(android.R.color.white));
                break;

            case report_sent:
                holder.statusView.setText("SENDT");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_report_sent);
                //noinspection deprecation
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(android.R.color.white));
                break;
        }
    }

    private boolean hasOptions(LightweightAssignment assignment) {
        return (this.showOptionEdit() || this.showOptionDelete(assignment));
    }

    /**
     * Editing needs both the constructor flag and an admin user, whoever owns the assignment.
     */
    private boolean showOptionEdit() {
        return this.showEdit && this.application.getUserAdmin();
    }

    /**
     * Deleting needs the flag plus either an admin user or ownership, for example a non-admin with
     * id 7 may delete an assignment whose user_id is 7.
     */
    private boolean showOptionDelete(LightweightAssignment assignment) {
        return this.showDelete && (this.application.getUserAdmin() ||
                assignment.user_id == this.application.getJtrUserId());
    }

    @Override
    public int getItemCount() {
        return assignments.size();
    }

}
