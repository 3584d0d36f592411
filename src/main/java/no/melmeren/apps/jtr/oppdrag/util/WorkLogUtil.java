/*
 * Builds and shows a read-only dialog that describes a work log's order, sub-order, tank agreement
 * and tank. showOrderInfo inflates one layout with four sections and fills each section's lines
 * container through addOrderLineString and addOrderLineAttachments. It sums the 1 or 0 that each
 * helper call returns to decide whether that section stays visible. Text lines are added only for
 * non-empty values, and attachment lines only for non-empty maps. Attachments become thumbnails or
 * extension labels: a thumbnail click opens a full-size image dialog, and a label click starts an
 * ACTION_VIEW intent. Each dialog button is optional, and each one dismisses the dialog before it
 * runs its callback.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.rxbinding4.view.RxView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.R;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class WorkLogUtil {
    /**
     * Convenience overload that shows a single positive "Lukk" button, which only dismisses the
     * dialog, and no negative button.
     */
    public static void showOrderInfo(Activity context, TextTranslator translator, WorkLog workLog) {
        showOrderInfo(context, translator, workLog, "Lukk", null, null, null);
    }

    /**
     * A null button text leaves that button out entirely. A null runnable keeps the button, which
     * then only dismisses the dialog. The layout is inflated with a null parent because the view
     * is handed to the dialog builder rather than attached here.
     */
    public static void showOrderInfo(Activity context, TextTranslator translator, WorkLog workLog, String positiveButtonText, Runnable positiveRunnable, String negativeButtonString, Runnable negativeRunnable) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_order_info, null);
        View orderInfoContainer = view.findViewById(R.id.order_info_container);
        ViewGroup orderLinesContainer = view.findViewById(R.id.order_lines_container);
        View subOrderInfoContainer = view.findViewById(R.id.sub_order_info_container);
        ViewGroup subOrderLinesContainer = view.findViewById(R.id.sub_order_lines_container);
        View tankAgreementInfoContainer = view.findViewById(R.id.tank_agreement_info_container);
        ViewGroup tankAgreementLinesContainer = view.findViewById(R.id.tank_agreement_lines_container);
        View tankInfoContainer = view.findViewById(R.id.tank_info_container);
        ViewGroup tankLinesContainer = view.findViewById(R.id.tank_lines_container);
        // Each counter adds the 1 or 0 returned by every helper call, so it equals the number of
        // rows actually added to its section. A count of zero hides that section's whole container
        // further down.
        int orderLineCount = 0;
        int subOrderLineCount = 0;
        int tankAgreementLineCount = 0;
        int tankLineCount = 0;

        if (workLog.order != null) {
            // The customer is read null-safely, so a missing customer or an empty name adds no
            // row.
            orderLineCount += addOrderLineString(context, orderLinesContainer, "Kunde", (workLog.order.customer != null ? workLog.order.customer.name : null));
            if (workLog.order.assignment_contacts != null) {
                // Each contact yields at most one "Kontakt" row, made of its non-empty name, phone
                // and email joined by newlines. For example, name "A", empty phone and email "b"
                // shows "A\nb". A contact with all three empty passes null and adds nothing.
                for (WorkLog.OrderContact orderContact : workLog.order.assignment_contacts.values()) {
                    ArrayList<String> orderContactInformation = new ArrayList<>(4);

                    if (orderContact.name != null && orderContact.name.length() > 0) {
                        orderContactInformation.add(orderContact.name);
                    }

                    if (orderContact.phone != null && orderContact.phone.length() > 0) {
                        orderContactInformation.add(orderContact.phone);
                    }

                    if (orderContact.email != null && orderContact.email.length() > 0) {
                        orderContactInformation.add(orderContact.email);
                    }

                    orderLineCount += addOrderLineString(context, orderLinesContainer, "Kontakt", (orderContactInformation.size() > 0
                            ? String.join("\n", orderContactInformation)
                            : null));
                }
            }
            orderLineCount += addOrderLineString(context, orderLinesContainer, "Oppdragsadresse", workLog.order.assignment_address);
            orderLineCount += addOrderLineString(context, orderLinesContainer, "Kommentar", workLog.order.assignment_comment);
        }

        // This is reached when order is null or when every order value was empty.
        if (orderLineCount == 0) {
            orderInfoContainer.setVisibility(View.GONE);
        }

        if (workLog.sub_order != null) {
            // Rows show whatever translator returns for these ids. Only a null or empty
            // translation keeps the row out, because addOrderLineString drops nothing else.
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Type", translator.translate("sub_order.type", workLog.sub_order.type_id));
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Underkategori", translator.translate("sub_order.sub_category", workLog.sub_order.sub_category));
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Underkategori2", translator.translate("sub_order.sub_category_2", workLog.sub_order.sub_category_2));
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Dato", workLog.sub_order.date + " - " + workLog.sub_order.date_end);
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Gjenta", translator.translate("sub_order.repeat", workLog.sub_order.repeat));

            // Repeat "1" always adds a weekday row. It shows the translated weekday list when
            // repeat_weekdays is non-empty and the every-day text otherwise. Repeat "14" adds its
            // "Ukedag" row only when weekdays are set.
            if ("1".equals(workLog.sub_order.repeat)) {
                if (workLog.sub_order.repeat_weekdays != null && workLog.sub_order.repeat_weekdays.length() > 0) {
                    subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Gjenta ukedager", String.join(", ", translator.translatePipeSeparated("weekdays.short", workLog.sub_order.repeat_weekdays)));
                } else {
                    subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Gjenta ukedager", translator.translate("sub_order.repeat_weekdays.every_day"));
                }
            }
            if ("14".equals(workLog.sub_order.repeat) && workLog.sub_order.repeat_weekdays != null && workLog.sub_order.repeat_weekdays.length() > 0) {
                subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Ukedag", String.join(", ", translator.translatePipeSeparated("weekdays.short", workLog.sub_order.repeat_weekdays)));
            }
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Kartlegging av", String.join(", ", translator.translatePipeSeparated("sub_order.mapping_of", workLog.sub_order.mapping_of)));
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Kartlegging - annet", workLog.sub_order.mapping_other_description);
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Vil bruke", String.join(", ", translator.translatePipeSeparated("sub_order.equipment", workLog.sub_order.equipment)));
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Vil bruke - annet", workLog.sub_order.equipment_other_description);
            // The Ja/Nei ternaries for report, flushing and gap measurement always pass a
            // non-empty string. Those three rows are therefore always added, so the sub-order
            // section is never hidden once sub_order is non-null.
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Rapport", workLog.sub_order.should_send_report ? "Ja" : "Nei");
            // An attachment map counts as one line however many files it holds.
            subOrderLineCount += addOrderLineAttachments(context, subOrderLinesContainer, "Kart", workLog.sub_order.map_files);
            // Dimension and length show "Ukjent" when flagged unknown. Otherwise they show the raw
            // value, which adds no row if it is null or empty.
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Dimensjon", workLog.sub_order.is_dimension_unknown ? "Ukjent" : workLog.sub_order.dimension);
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Lengde", !workLog.sub_order.is_length_unknown ? workLog.sub_order.length : "Ukjent");
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Tilkomst", workLog.sub_order.access_instructions);
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Spyling", workLog.sub_order.flushing ? "Ja" : "Nei");
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Spyling - annet", workLog.sub_order.flushing_instructions);
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Spaltemåling", !workLog.sub_order.gap_measurement ? "Nei" : "Ja");
            subOrderLineCount += addOrderLineString(context, subOrderLinesContainer, "Tilleggsinformasjon", workLog.sub_order.additional_information);
            subOrderLineCount += addOrderLineAttachments(context, subOrderLinesContainer, "Vedlegg", workLog.sub_order.additional_files);
        }

        if (subOrderLineCount == 0) {
            subOrderInfoContainer.setVisibility(View.GONE);
        }

        if (workLog.tank_agreement != null) {
            tankAgreementLineCount += addOrderLineString(context, tankAgreementLinesContainer, "Avtalenavn", workLog.tank_agreement.name);
            tankAgreementLineCount += addOrderLineString(context, tankAgreementLinesContainer, "Kunde", workLog.tank_agreement.customer_name);
            tankAgreementLineCount += addOrderLineString(context, tankAgreementLinesContainer, "Beskrivelse", workLog.tank_agreement.description);
            tankAgreementLineCount += addOrderLineString(context, tankAgreementLinesContainer, "Kontakt", workLog.tank_agreement.contact);
            tankAgreementLineCount += addOrderLineString(context, tankAgreementLinesContainer, "Epost", workLog.tank_agreement.email);
            tankAgreementLineCount += addOrderLineString(context, tankAgreementLinesContainer, "Telefon", workLog.tank_agreement.phone);
        }

        if (tankAgreementLineCount == 0) {
            tankAgreementInfoContainer.setVisibility(View.GONE);
        }

        if (workLog.tank != null) {
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Navn", workLog.tank.name);
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Beskrivelse", workLog.tank.description);
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Kode", workLog.tank.code);
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Adresse", workLog.tank.address);
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Volum", workLog.tank.volume);
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Kontakt", workLog.tank.contact);
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Epost", workLog.tank.email);
            tankLineCount += addOrderLineString(context, tankLinesContainer, "Telefon", workLog.tank.phone);
        }

        if (tankLineCount == 0) {
            tankInfoContainer.setVisibility(View.GONE);
        }

        // The dialog is built only after all four sections are filled, so the hidden containers
        // are already settled when it appears.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle("Oppdragsinformasjon")
                .setView(view);
        if (positiveButtonText != null) {
            // dismiss runs before the callback, so a callback that opens another dialog or screen
            // does so while this one is already closing.
            alertBuilder.setPositiveButton(positiveButtonText, (dialog, which) -> {
                dialog.dismiss();
                if (positiveRunnable != null) {
                    positiveRunnable.run();
                }
            });
        }
        if (negativeButtonString != null) {
            alertBuilder.setNegativeButton(negativeButtonString, (dialog, which) -> {
                dialog.dismiss();
                if (negativeRunnable != null) {
                    negativeRunnable.run();
                }
            });
        }
        alertBuilder.create().show();
    }

    /**
     * The row is inflated with attachToRoot false and then added explicitly, so it gets the
     * container's layout params and is added exactly once. Returns 1 when a row was added and 0
     * for a null or empty value; callers count visible lines from this.
     */
    private static int addOrderLineString(Activity context, ViewGroup parentLayout, String label, String value) {
        if (value != null && value.length() > 0) {
            View containerView = context.getLayoutInflater().inflate(R.layout.item_order_line_string, parentLayout, false);
            TextView labelView = containerView.findViewById(R.id.order_line_label);
            TextView valueView = containerView.findViewById(R.id.order_line_value);

            labelView.setText(label);
            valueView.setText(value);

            parentLayout.addView(containerView);

            return 1;
        }

        return 0;
    }

    /**
     * Adds one labelled list row with an entry per attachment, or nothing for a null or empty map.
     * Returns 1 or 0 like addOrderLineString.
     */
    private static int addOrderLineAttachments(Activity context, ViewGroup parentLayout, String label, Map<String, WorkLog.OrderAttachment> attachments) {
        if (attachments != null && attachments.size() > 0) {
            View containerView = context.getLayoutInflater().inflate(R.layout.item_order_line_list, parentLayout, false);
            TextView labelView = containerView.findViewById(R.id.order_line_label);
            ViewGroup listLayout = containerView.findViewById(R.id.order_line_list);

            labelView.setText(label);

            for (Map.Entry<String, WorkLog.OrderAttachment> attachmentEntry : attachments.entrySet()) {
                WorkLog.OrderAttachment attachment = attachmentEntry.getValue();
                // The MIME type is looked up from the lowercased extension, so "JPG" and "jpg"
                // resolve alike. A null type, meaning the extension is unknown, sends the
                // attachment to the text-label branch.
                String attachmentMimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(attachment.ext != null ? attachment.ext.toLowerCase() : "");
                // The URL is the app_backend string resource followed by "media/attachment/", the
                // sha1, a dot and the extension in its original case. With sha1 "abc" and ext
                // "PDF" it ends in "media/attachment/abc.PDF".
                String attachmentUrl = context.getResources().getString(R.string.app_backend) + "media/attachment/" + attachment.sha1 + "." + attachment.ext;

                // Only MIME types starting with "image" get a thumbnail. Everything else gets a
                // label showing the extension.
                if (attachmentMimetype != null && attachmentMimetype.startsWith("image")) {
                    ImageView imageview = (ImageView) LayoutInflater.from(parentLayout.getContext()).inflate(R.layout.item_order_line_list_image, listLayout, false);
                    // Picasso loads the thumbnail asynchronously through
                    // ImageMaxSizeTransformation with 250 by 250. The full-size view below reuses
                    // the same URL with 2000 by 2000.
                    Picasso.get()
                            .load(attachmentUrl)
                            .transform(ImageMaxSizeTransformation.from(250, 250))
                            .into(imageview);
                    // takeUntil on the row's detach ends this click subscription when the row
                    // leaves the window, which releases the lambda that holds the Activity.
                    RxView.clicks(imageview)
                            .takeUntil(RxView.detaches(containerView))
                            .subscribe(
                                    unit -> {
                                        // A new ImageView is created on every click and shown
                                        // CENTER_INSIDE, so the whole image fits within the
                                        // dialog.
                                        ImageView fullSizeImageView = new ImageView(context);
                                        fullSizeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        Picasso.get()
                                                .load(attachmentUrl)
                                                .transform(ImageMaxSizeTransformation.from(2000, 2000))
                                                .into(fullSizeImageView);
                                        AlertDialog imageDialog = new AlertDialog.Builder(context)
                                                .setTitle(attachment.original_filename)
                                                .setNegativeButton("Lukk", (dialog, which) -> {
                                                    dialog.dismiss();
                                                })
                                                .setView(fullSizeImageView)
                                                .create();
                                        imageDialog.show();
                                        // The window size is set after show(), once the dialog
                                        // window exists, so the image dialog fills the screen in
                                        // both directions.
                                        imageDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    }
                            );
                    listLayout.addView(imageview);
                } else {
                    TextView attachmentView = (TextView) context.getLayoutInflater().inflate(R.layout.item_order_line_list_extension, listLayout, false);
                    attachmentView.setText(attachment.ext);
                    RxView.clicks(attachmentView)
                            .takeUntil(RxView.detaches(containerView))
                            .subscribe(
                                    unit -> {
                                        // Other attachments open in whatever app handles
                                        // ACTION_VIEW for the URL. startActivity throws
                                        // ActivityNotFoundException when no app matches.
                                        Intent launchAttachment = new Intent(Intent.ACTION_VIEW, Uri.parse(attachmentUrl));
                                        context.startActivity(launchAttachment);
                                    }
                            );
                    listLayout.addView(attachmentView);
                }
            }

            // The row is added to the section only after every attachment entry is in its list.
            parentLayout.addView(containerView);

            return 1;
        }

        return 0;
    }
}
