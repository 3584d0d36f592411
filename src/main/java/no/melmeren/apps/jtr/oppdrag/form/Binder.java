package no.melmeren.apps.jtr.oppdrag.form;

/*
** Binder classes are intended to be used with an activity to bind an editable field to
** some external definition of the field value.
*/
public abstract class Binder<T>   {

    /**
    ** Called when the back-end data field has changed
     */
	public abstract void updateValue(T newValue);
}
