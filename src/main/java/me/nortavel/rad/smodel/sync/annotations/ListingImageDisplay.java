package me.nortavel.rad.smodel.sync.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <b>File:</b> me.nortavel.rad.smodel.sync.annotations.ListingImageDisplay<br>
 * <b>Description:</b> use this annotation on a field in an AutModel class  for it to be added
 * to lists when using a ListAdapter.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ListingImageDisplay {
	
	/**
	 * @return Integer resId thats the ImageView resource id to apply the field to.
	 */
	int resId() default 0;
	

}
