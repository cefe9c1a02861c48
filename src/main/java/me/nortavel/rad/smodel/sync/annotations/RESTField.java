package me.nortavel.rad.smodel.sync.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * <b>File:</b> me.nortavel.rad.smodel.sync.annotations.RESTField<br>
 * <b>Description:</b> use this annotation on a field in an AutModel class  for it to be posted
 * when not null and synced from the REST server.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RESTField {
	
	/**
	 * @return Boolean readFromREST default <b>true</b>, whether this field needs to be read from the server
	 */
	boolean readFromREST() default true;
	/**
	 * @return Boolean writeToREST default <b>true</b>, whether this field needs to be posted to the server
	 */
	boolean writeToREST() default true;
	/**
	 * @return String name thats the json fieldname for this field, default is the fieldname.
	 */
	String name() default "";
	/**
	 * @return String className, only use this if the field's class is not a String, default: "".
	 */
	String className() default "";
	

}
