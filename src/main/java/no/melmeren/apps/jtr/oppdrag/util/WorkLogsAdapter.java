/*
 * Feeds a RecyclerView of work-log rows and turns user interaction into RxJava streams.
 * updateWorkLogs swaps the list and redraws every row. onBindViewHolder fills each row and stores
 * its LightweightWorkLog in the row's tag. The click chains are set up once per holder in
 * onCreateViewHolder and read that tag, so a recycled row reports the log it currently shows. Row
 * clicks and the edit, info and refuse menu choices go into four PublishSubjects, which callers
 * reach only through the hidden Observable getters. Every click subscription ends when the
 * enclosing ViewPager detaches.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jakewharton.rxbinding4.view.RxView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;
import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;

public class WorkLogsAdapter extends RecyclerView.Adapter<WorkLogsAdapter.ViewHolder> {
    /**
     * These ids are also the keys of the switch in showOptionsPopup's click listener, so each must
     * stay distinct.
     */
    public static final int MENU_ITEM_ID_EDIT = 1;
    public static final int MENU_ITEM_ID_INFO = 2;
    public static final int MENU_ITEM_ID_REFUSE = 3;
    /**
     * updateWorkLogs stores the caller's list itself, not a copy.
     */
    List<LightweightWorkLog> workLogs = new ArrayList<>();
    /**
     * PublishSubjects deliver only to current subscribers, so an event emitted while nobody is
     * subscribed is dropped.
     */
    private PublishSubject<LightweightWorkLog> itemClickSubject = PublishSubject.create();
    private PublishSubject<LightweightWorkLog> itemEditSubject = PublishSubject.create();
    private PublishSubject<LightweightWorkLog> itemInfoSubject = PublishSubject.create();
    private PublishSubject<LightweightWorkLog> itemRefuseSubject = PublishSubject.create();
    /**
     * isoDateFormat parses log.date in yyyy-MM-dd form, and presentationDateFormat re-renders it
     * as abbreviated weekday, day and month in the given locale. Both are used only from
     * onBindViewHolder.
     */
    final SimpleDateFormat presentationDateFormat;
    final SimpleDateFormat isoDateFormat;
    private JtrApplication application;

    public WorkLogsAdapter(Activity context, Locale locale) {
        presentationDateFormat = new SimpleDateFormat("EEE dd. MMM", locale);
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        // The application supplies the current user id, which is used to leave the user out of the
        // operator count and the operator popup.
        application = (JtrApplication) context.getApplication();
    }

    public Observable<LightweightWorkLog> getViewClickedObservable() {
        // hide() stops subscribers from casting back to a Subject and emitting into it.
        return itemClickSubject.hide();
    }

    public Observable<LightweightWorkLog> getItemEditObservable() {
        return itemEditSubject.hide();
    }

    public Observable<LightweightWorkLog> getItemInfoObservable() {
        return itemInfoSubject.hide();
    }

    public Observable<LightweightWorkLog> getItemRefuseObservable() {
        return itemRefuseSubject.hide();
    }

    /**
     * notifyDataSetChanged rebinds every visible row, and the old and new lists are not compared.
     */
    public void updateWorkLogs(List<LightweightWorkLog> workLogs) {
        this.workLogs = workLogs;
        this.notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewGroup itemView;
        ImageView typeIconView;
        TextView executionOrderTextView;
        TextView address1View;
        TextView address2View;
        TextView dateView;
        TextView statusView;
        View optionsView;
        View additionalOperatorsView;

        ViewHolder(ViewGroup itemView) {
            super(itemView);
            this.itemView = itemView;
            typeIconView = itemView.findViewById(R.id.type_icon);
            executionOrderTextView = itemView.findViewById(R.id.work_log_execution_order_text);
            address1View = itemView.findViewById(R.id.address_1);
            address2View = itemView.findViewById(R.id.address_2);
            dateView = itemView.findViewById(R.id.date);
            statusView = itemView.findViewById(R.id.status);
            optionsView = itemView.findViewById(R.id.options);
            additionalOperatorsView = itemView.findViewById(R.id.additional_operators);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_work_log, parent, false);
        // Assumes the RecyclerView's parent's parent is a ViewPager; any other nesting fails this
        // cast. The ViewPager's detach, not the row's, ends each subscription, so a recycled row
        // keeps its one set of listeners.
        ViewPager viewPager = (ViewPager) parent.getParent().getParent();

        // Subscribing the subject directly forwards completion as well. When the ViewPager
        // detaches, takeUntil completes and itemClickSubject completes for all of its subscribers.
        RxView.clicks(view)
                .takeUntil(RxView.detaches(viewPager))
                .map(unit -> (LightweightWorkLog) view.getTag())
                .subscribe(itemClickSubject);

        ViewHolder holder = new ViewHolder(view);
        // Without an options button the popup opens on a long press on the row instead
        switch (holder.optionsView.getVisibility()) {
            // The holder is new here, so GONE can only come from the inflated layout. In that case
            // the row itself anchors the popup.
            case View.GONE:
                RxView.longClicks(view)
                        .takeUntil(RxView.detaches(viewPager))
                        .map(unit -> (LightweightWorkLog) view.getTag())
                        .subscribe(
                                log -> showOptionsPopup(log, parent, view)
                        );
                break;
            case View.VISIBLE:
                RxView.clicks(holder.optionsView)
                        .takeUntil(RxView.detaches(viewPager))
                        .map(unit -> (LightweightWorkLog) view.getTag())
                        .subscribe(
                                log -> showOptionsPopup(log, parent, holder.optionsView)
                        );
                break;
        }
        // onBindViewHolder makes this badge INVISIBLE for logs with no other operators, so the
        // popup is only reachable when at least one other operator exists.
        RxView.clicks(holder.additionalOperatorsView)
                .takeUntil(RxView.detaches(viewPager))
                .map(unit -> (LightweightWorkLog) view.getTag())
                .subscribe(log -> showAdditionalOperatorPopup(log, parent, holder.additionalOperatorsView));

        return holder;
    }

    private void showAdditionalOperatorPopup(LightweightWorkLog log, ViewGroup parent, View anchor) {
        PopupMenu popupMenu = new PopupMenu(parent.getContext(), anchor);
        Menu menu = popupMenu.getMenu();
        // The menu lists names only. Its items carry no ids and have no listener, so picking one
        // simply closes the menu.
        for (LightweightWorkLog.Operator operator : log.plannable.operators) {
            if (operator.id != application.getJtrUserId()) {
                menu.add(operator.name);
            }
        }
        popupMenu.show();
    }

    /**
     * Edit and info are in group 1, and refuse is in group 2, shown only for available logs. The
     * order arguments 1 to 3 fix their position in the menu.
     */
    private void showOptionsPopup(LightweightWorkLog log, ViewGroup parent, View anchor) {
        PopupMenu popupMenu = new PopupMenu(parent.getContext(), anchor);

        if (showOptionEdit()) {
            popupMenu.getMenu().add(1, MENU_ITEM_ID_EDIT, 1, "Rediger");
        }

        if (showOptionInfo()) {
            popupMenu.getMenu().add(1, MENU_ITEM_ID_INFO, 2, "Se info");
        }

        if (showOptionRefuse(log)) {
            popupMenu.getMenu().add(2, MENU_ITEM_ID_REFUSE, 3, "Avbryte kjørelisten");
        }

        final JtrApplication application = (JtrApplication) parent.getContext().getApplicationContext();
        popupMenu.setOnMenuItemClickListener(item -> {
            // Each choice emits the log captured when the popup opened, not the row's current tag.
            // Returning true marks the click as handled.
            switch (item.getItemId()) {
                case MENU_ITEM_ID_EDIT:
                    itemEditSubject.onNext(log);
                    break;
                case MENU_ITEM_ID_INFO:
                    itemInfoSubject.onNext(log);
                    break;
                case MENU_ITEM_ID_REFUSE:
                    itemRefuseSubject.onNext(log);
                    break;
            }
            return true;
        });
        popupMenu.show();
    }

    private boolean showOptionEdit() {
        return true;
    }

    private boolean showOptionInfo() {
        return true;
    }

    private boolean showOptionRefuse(LightweightWorkLog log) {
        return log.status == LightweightWorkLog.Status.available;
    }

    /**
     * With the edit and info checks returning true, this is true for every log.
     */
    private boolean hasOptions(LightweightWorkLog log) {
        return showOptionEdit() || showOptionInfo() || showOptionRefuse(log);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes the current list; getItemCount reads the same field, so both follow
        // updateWorkLogs.
        LightweightWorkLog log = workLogs.get(position);
        // The click chains map clicks to this tag, so it has to be set on every bind.
        holder.itemView.setTag(log);

        // Visibility is reset on every bind because a recycled row may have been made INVISIBLE by
        // the default branch for an unknown type.
        holder.typeIconView.setVisibility(View.VISIBLE);
        switch (log.assignment_type) {
            case "waste_disposal":
                holder.typeIconView.setImageResource(R.drawable.icon_waste_disposal);
                break;
            case "pumping":
                holder.typeIconView.setImageResource(R.drawable.icon_pumping);
                break;
            case "inspection":
                holder.typeIconView.setImageResource(R.drawable.icon_inspection);
                break;
            case "flushing":
                holder.typeIconView.setImageResource(R.drawable.icon_flushing);
                break;
            case "tank_report":
                holder.typeIconView.setImageResource(R.drawable.icon_tank_report);
                break;
            case "post_renewal":
                holder.typeIconView.setImageResource(R.drawable.icon_post_renewal);
                break;
            default:
                holder.typeIconView.setVisibility(View.INVISIBLE);
        }

        holder.address1View.setText(log.address1 != null && log.address1.length() > 0 ? log.address1 : "(ikke spesifisert)");
        holder.address2View.setText(log.address2);

        // A date that fails to parse is logged and shown blank instead of failing the bind.
        Date workLogDate = null;
        if (log.date != null) {
            try {
                workLogDate = isoDateFormat.parse(log.date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        holder.dateView.setText(workLogDate != null ? presentationDateFormat.format(workLogDate) : "");

        // A null status is written back into the log as in_progress so the status checks and the
        // enum switch below always have a value. The change stays on the log object.
        if (log.status == null) {
            log.status = LightweightWorkLog.Status.in_progress;
        }

        final JtrApplication application = (JtrApplication) holder.optionsView.getContext().getApplicationContext();

        View optionsView = holder.optionsView;
        // An options button that is GONE came from the layout and stays GONE. Otherwise it
        // switches between VISIBLE and INVISIBLE, which keeps its space in the row.
        if (optionsView.getVisibility() != View.GONE) {
            if (!hasOptions(log)) {
                optionsView.setVisibility(View.INVISIBLE);
            } else {
                optionsView.setVisibility(View.VISIBLE);
            }
        }

        View additionalOperatorsView = holder.additionalOperatorsView;
        // Counts operators whose id differs from the current user's. With operators 5 and 7 and
        // user 5, the count is 1 and the badge is shown.
        int numberOfOtherOperatorAssignments = 0;
        for (LightweightWorkLog.Operator operator : log.plannable.operators) {
            if (operator.id != application.getJtrUserId()) {
                numberOfOtherOperatorAssignments++;
            }
        }
        if (numberOfOtherOperatorAssignments == 0) {
            additionalOperatorsView.setVisibility(View.INVISIBLE);
        } else {
            additionalOperatorsView.setVisibility(View.VISIBLE);
        }

        // Only available and in-progress logs show the execution-order bullet. A null value gives
        // an empty white bullet, a positive value shows its number (3 shows "3"), and zero or
        // below shows a green "F".
        if (log.status == LightweightWorkLog.Status.available || log.status == LightweightWorkLog.Status.in_progress) {
            if (log.execution_order == null) {
                holder.executionOrderTextView.setBackgroundResource(R.drawable.bg_white_bordered_bullet);
                holder.executionOrderTextView.setText("");
            } else {
                if (log.execution_order > 0) {
                    holder.executionOrderTextView.setBackgroundResource(R.drawable.bg_white_bordered_bullet);
                    holder.executionOrderTextView.setText(String.valueOf(log.execution_order));
                } else {
                    holder.executionOrderTextView.setBackgroundResource(R.drawable.bg_green_bordered_bullet);
                    holder.executionOrderTextView.setText("F");
                }
            }
            holder.executionOrderTextView.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden so a recycled row carries no stale number.
            holder.executionOrderTextView.setText("");
            holder.executionOrderTextView.setVisibility(View.INVISIBLE);
        }

        // Each case sets text, background and text colour together, because a recycled row may
        // still carry the styling of another status.
        switch (log.status) {
            case in_progress:
                holder.statusView.setText("PÅBEGYNT");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_in_progress);
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(android.R.color.white));
                break;
            case available:
                holder.statusView.setText("TILGJ.");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_draft);
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(R.color.warm_grey));
                break;
            case completed:
                holder.statusView.setText("UTFØRT");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_completed);
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(android.R.color.white));
                break;
            case approved:
                holder.statusView.setText("GODKJENT");
                holder.statusView.setBackgroundResource(R.drawable.bg_status_completed);
                holder.statusView.setTextColor(holder.statusView.getContext().getResources().getColor(android.R.color.white));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return workLogs.size();
    }
}
