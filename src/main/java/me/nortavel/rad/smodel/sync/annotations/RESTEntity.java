package me.nortavel.rad.smodel.sync.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <b>File:</b> me.nortavel.rad.smodel.sync.annotations.RESTEntity<br>
 * <b>Description:</b> Marks entities and their entityName. 
 * Entities are synced (posted and retrieved) over the same URL.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RESTEntity {
	
	/**
	 * @return String entityName
	 */
	String entityName();
	/**
	 * @return String syncRelativeUrl
	 */
	String syncRelativeUrl() default "";
	/**
	 * @return boolean clientGeneratedId
	 */
	boolean clientGeneratedId() default false;
	
	String nestedEntities() default "";

    /**
     * Optional like syncRelativeUrl and nestedEntities: the default is empty, so an annotated
     * entity need not declare it.
     */
    String idFieldName() default "";

}
