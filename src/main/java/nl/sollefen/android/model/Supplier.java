/*
 * Links an app user to an emergency request as a helper, stored in the suppliers table and synced
 * as the supplier entity. The closing reason is a local column without RESTField.
 * getHttpListNameValuePairs adds it by hand once it is set, and readIdFromPost sets it when the
 * server's POST response contains reeds gesloten.
 */
package nl.sollefen.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import me.nortavel.rad.smodel.sync.annotations.RESTEntity;
import me.nortavel.rad.smodel.sync.annotations.RESTField;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@DatabaseTable(tableName = Supplier.TABLE_NAME)
@RESTEntity(entityName="supplier", syncRelativeUrl="suppliers")
public class Supplier extends HelpAutoModel {
	public static final String TABLE_NAME = "suppliers";
	
	public static final String COLUMN_REASON_CLOSED = "mReasonClosed";
	/**
	 * NOT_CLOSED is -1, outside the reason values 0 to 2, so it can mark a supplier that is still
	 * open.
	 */
	public static final int NOT_CLOSED = -1;
	public static final int REASON_CLOSED_FALSE=0;
	public static final int REASON_CLOSED_SOLVED=2;
	public static final int REASON_CLOSED_SECOND_THOUGHTS=1;
	
	@DatabaseField(columnName=COLUMN_REASON_CLOSED) int mReasonClosed=NOT_CLOSED;
	@DatabaseField @RESTField long mAppUserId;
	@DatabaseField @RESTField long mERequestId;
	
	protected Supplier() {
		
	}
	
	public Supplier(long _appuserId, long _eRequestId) {
		mAppUserId = _appuserId;
		mERequestId = _eRequestId;
	}
	
	/**
	 * Adds supplier[reason_closed] only when a reason is set: mReasonClosed 2 adds the pair with
	 * value 2, while -1 adds nothing.
	 */
	@Override
	public List<NameValuePair> getHttpListNameValuePairs(int _httpMethod) {
		List<NameValuePair> result =  super.getHttpListNameValuePairs(_httpMethod);
		
		//Only send the reason closed param once this supplier has been closed.
		if (mReasonClosed!=NOT_CLOSED) {
			BasicNameValuePair bNVP = new BasicNameValuePair("supplier[reason_closed]", Integer.toString(mReasonClosed));
			result.add(bNVP);
		}
		return result;

	}
	
	/**
	 * On that response the supplier gets REASON_CLOSED_FALSE and keeps its current id instead of
	 * parsing one from the text.
	 */
	@Override
	protected long readIdFromPost(String _resultSource) {
		long id = 0;
		if (_resultSource.indexOf("reeds gesloten")>=0) {
			mReasonClosed=REASON_CLOSED_FALSE;
			id = getId();
		} else {
			id = super.readIdFromPost(_resultSource);
		}
		return id;
	}
	
	public long getAppuserId() {
		return mAppUserId;
	}
	
	public void setAppuserId(int _appuserId) {
		mAppUserId = _appuserId;
	}
	
	public long getERequestId() {
		return mERequestId;
	}
	
	public void setERequestId(int _eRequestId) {
		mERequestId = _eRequestId;
	}
	
	public int getReasonClosed() {
		return mReasonClosed;
	}
	
	public void setReasonClosed(int _reasonClosed) {
		mReasonClosed = _reasonClosed;
	}
}
