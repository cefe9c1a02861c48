package me.nortavel.rad.smodel.sync.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <b>File:</b> me.nortavel.rad.smodel.sync.annotations.ListingTextDisplay<br>
 * <b>Description:</b> use this annotation on a field in an AutModel class for it to be added
 * to lists when using a ListAdapter.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ListingTextDisplay {
	
	/**
	 * @return Integer resId thats the TextView resource id to apply the field to.
	 */
	int resId() default 0;
	

}
