package com.lanveria.extension;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import com.lanveria.app.core.HandlerManager;
import com.lanveria.made.AppActivity;
import com.lanveria.util.JsonUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers phone and/or SIM contacts on a worker thread and reports them to Lua as one JSON array.
 * The source is chosen by mFrom: 0 means both, 1 means SIM only, 2 means phone only.
 */
public class Contacts implements Runnable {
	
	private static final String LOG_TAG = "Contacts";
	private List<JSONObject> mTempList = new LinkedList<JSONObject>();
	private String mStrFuncName = "getContacts";
	private String success = "1";
	private String fail = "0";
	/**
	 * -1 means no paging. Paging applies only when both mItemsPerPage and mOffset are set.
	 */
	private int mItemsPerPage = -1;
	private int mOffset = -1;
	private int mFrom = 0;
	private String strRet = "";

	/**
	 * phoneNums and emailAdds are stored as JSON arrays inside each contact object.
	 */
	private void addToList(String id, String name, JSONArray phoneNums,JSONArray emailAdds) throws JSONException
	{
		String strPNum = "";
		if(phoneNums.length() > 0)
			strPNum = (String) phoneNums.get(0);
		else
			strPNum = emailAdds.toString();
			
		JSONObject oneCon = new JSONObject();
		oneCon.put("id", id);
		oneCon.put("name", name);
		oneCon.put("phoneNums", phoneNums);
		oneCon.put("emailAdds", emailAdds);
		mTempList.add(oneCon);
	}
	
	/**
	 * Runs on the Lua thread. mFrom is read when the Runnable runs, not when it is posted. TreeMap
	 * sorts the keys, so the JSON order is contactsInfo, from, state.
	 */
	private void callLua(final String strState,final String strContactsInfo,final String strFuncName) {
		AppActivity.mActivity.runOnLuaThread(new Runnable(){
			public void run() {
				TreeMap<String,Object> map = new TreeMap<String, Object>();
				map.put("state", strState);
				map.put("contactsInfo", strContactsInfo);
				map.put("from", mFrom);
				String strInfo = new JsonUtil(map).toString();
				HandlerManager.getHandlerManager().luaCallEvent(strFuncName, strInfo);
			}
		});
	}

	// 判断SIM卡是否就绪
	private boolean isSimExist() {
		TelephonyManager telephonyManager = (TelephonyManager) AppActivity.mActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	// 得到手机通讯录联系人信息
	private int queryPhoneContacts() {		
		String ID = ContactsContract.Contacts._ID;
		String NUM = Phone.DATA1;
		String EMAIL = Email.DATA;
		Cursor phones = null;
		// Stays 1 if the query throws, and becomes 0 only once a cursor is returned.
		int iRet = 1;
		try
		{
			ContentResolver resolver = AppActivity.mActivity.getContentResolver();
			// The limit and offset ride in the sort-order argument. For example, 20 per page at
			// offset 40 gives "_id asc limit 20 offset 40".
			if(mFrom == 2 && mItemsPerPage != -1 && mOffset != -1)
				phones = resolver.query(ContactsContract.Contacts.CONTENT_URI,null,null,null, "_id asc limit "+mItemsPerPage +" offset " + mOffset);
			else
				phones = resolver.query(ContactsContract.Contacts.CONTENT_URI,null,null,null, null);
			
			if (phones != null) {
				iRet = 0;
				while (phones.moveToNext()) {
					try
					{
						String strName = "";
						String contactId = phones.getString(phones.getColumnIndex(ID));
						strName = phones.getString(phones.getColumnIndex(PhoneLookup.DISPLAY_NAME));
						String strPNum = "";
						Cursor cursor = AppActivity.mActivity.getContentResolver().query(Phone.CONTENT_URI,null,
								Phone.CONTACT_ID + " = " + contactId, null, null);
						JSONArray phoneNums = new JSONArray();
						while(cursor.moveToNext())
						{
							try
							{
								strPNum = cursor.getString(cursor.getColumnIndex(NUM));
								strPNum = strPNum.replace(" ", "");
								strPNum = strPNum.replace("-", "");
								phoneNums.put(strPNum);
							}
							catch(Exception e)
							{
								
							}
						}
						cursor.close();
						// strPNum holds the last number read. If it is empty, the contact had no
						// usable number and is left out of the list.
						if(strPNum.length() == 0)
							continue;
						
						Cursor mailCursor = AppActivity.mActivity.getContentResolver().query(Email.CONTENT_URI, null, 
								Email.CONTACT_ID + " = " + contactId   , null, null);
						JSONArray emailAdds = new JSONArray();
						while(mailCursor.moveToNext())
						{
							try
							{
								String strEmailAdd = mailCursor.getString(mailCursor.getColumnIndex(EMAIL));
								emailAdds.put(strEmailAdd);
							}
							catch(Exception e)
							{
								
							}
						}
						mailCursor.close();
						
						addToList(contactId, strName, phoneNums, emailAdds);
						
					}
					catch(JSONException e)
					{
						// Any failure on one contact stops the whole scan and marks the phone
						// query as failed.
						strRet = e.toString();
						iRet = 1;
						break;
					}
					catch (Exception e)
					{
						strRet = e.toString();
						iRet = 1;
						break;
					}
				}
			}
			else
			{
				iRet = 1;
				strRet = "cursor is null";
			}
		}
		catch (SecurityException e){
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (phones != null)
				phones.close();
		}
		
		return iRet;
	}

	// 得到手机SIM卡联系人人信息
	private int querySIMContacts() {		
		// Starts at 0, unlike the phone query; an exception caught below returns 1.
		int iRet = 0;
		try {
			ContentResolver resolver = AppActivity.mActivity.getContentResolver();
			Uri uri = Uri.parse("content://icc/adn");
			Cursor phoneCursor = null;
			if(mFrom == 1 && mItemsPerPage != -1 && mOffset != -1)
				phoneCursor = resolver.query(uri, null, null, null, "_id asc limit "+mItemsPerPage +" offset " + mOffset);
			else
				phoneCursor = resolver.query(uri, null, null, null, null);
			if (phoneCursor != null) {
				int count = phoneCursor.getCount();
				// Manual paging runs only when the cursor holds more rows than one page. If the
				// provider already applied the limit, count is at most mItemsPerPage and the else
				// branch reads every returned row.
				if(count > mItemsPerPage && count > mOffset && mFrom == 1 && mItemsPerPage != -1 && mOffset != -1)
				{
					int j = 0;
					// This skips mOffset rows. For example, 100 rows at offset 40 with 20 per page
					// reads rows 41 to 60.
					while (j < mOffset) {
						phoneCursor.moveToNext();
						j++;
					}
					
					for(int i = 0; i < mItemsPerPage && phoneCursor.moveToNext(); ++i)
					{
						try
						{
							String strPNum = phoneCursor.getString(phoneCursor.getColumnIndex("number"));
							strPNum = strPNum.replace(" ", "");
							strPNum = strPNum.replace("-", "");
							if(strPNum.length() == 0)
								continue;
							JSONArray phoneNums = new JSONArray();
							JSONArray emailAdds = new JSONArray();
							String contactId = phoneCursor.getString(phoneCursor.getColumnIndex("_id"));
							String strName = phoneCursor.getString(phoneCursor.getColumnIndex("name"));
							try
							{
								String strEmail = phoneCursor.getString(phoneCursor.getColumnIndex("emails"));
								// A SIM entry keeps its emails in one comma-separated column. A
								// missing column leaves emailAdds empty.
								String[] arr = strEmail.split(",");	
								for(String emailStr:arr)
									emailAdds.put(emailStr);					
							}
							catch(Exception e){}
							phoneNums.put(strPNum);
							
							addToList(contactId, strName, phoneNums, emailAdds);
						}
						catch(JSONException e)
						{
							strRet = e.toString();
							iRet = 1;
							break;
						}
						catch (Exception e)
						{
							// Any non-JSON error skips only this row and keeps scanning.
							strRet = e.toString();
						}
					}
				}
				else
				{
					while (phoneCursor.moveToNext()) {					
						try
						{
							String strPNum = phoneCursor.getString(phoneCursor.getColumnIndex("number"));
							strPNum = strPNum.replace(" ", "");
							strPNum = strPNum.replace("-", "");
							if(strPNum.length() == 0)
								continue;
							JSONArray phoneNums = new JSONArray();
							JSONArray emailAdds = new JSONArray();
							String contactId = phoneCursor.getString(phoneCursor.getColumnIndex("_id"));
							String strName = phoneCursor.getString(phoneCursor.getColumnIndex("name"));
							try
							{
								String strEmail = phoneCursor.getString(phoneCursor.getColumnIndex("emails"));
								String[] arr = strEmail.split(",");	
								for(String emailStr:arr)
									emailAdds.put(emailStr);		
							}
							catch(Exception e){}
							phoneNums.put(strPNum);
							
							addToList(contactId, strName, phoneNums, emailAdds);
						}
						catch(JSONException e)
						{
							strRet = e.toString();
							iRet = 1;
							break;
						}
						catch (Exception e)
						{
							strRet = e.toString();
						}
					}
				}
				phoneCursor.close();
			}
			else
			{
				strRet = "cursor is null";
				iRet = 1;
			}
		}	
		catch (SecurityException e){
			e.printStackTrace();
			iRet = 1;
		}
		catch (Exception e) {
			e.printStackTrace();
			iRet = 1;
		}

		return iRet;
	}

	public void execute(String jsonObj) {
		try {
			JSONObject param = new JSONObject(jsonObj);
			mItemsPerPage = param.optInt("itemsPerPage", -1);
			mOffset = param.optInt("offset", -1);
			mFrom = param.optInt("from", 0);
			// The SIM must be ready even when only phone contacts are asked for. Otherwise Lua
			// gets a failure at once.
			if (isSimExist()) {
				// 启动线程获取通讯录数据
				Thread contactsThread = new Thread(this);
				contactsThread.start();
			} else {
				// SIM卡未就绪，直接通知Lua
				callLua(fail, "", mStrFuncName);
			}
		} catch (Exception e) {
			callLua(fail, "", mStrFuncName);
		}
	}

	@Override
	public void run() {
		int iRetPhone = 1;
		int iRetSIM = 1;
		
		// Any mFrom other than 0, 1 or 2 queries nothing and reports failure.
		if(mFrom == 0)
		{
			iRetPhone = queryPhoneContacts();
			iRetSIM = querySIMContacts();
		}
		else if(mFrom == 1)
			iRetSIM = querySIMContacts();
		else if(mFrom == 2)
			iRetPhone = queryPhoneContacts();
		
		// One source succeeding is enough. The list then holds whatever both sources added.
		if(iRetPhone == 0 || iRetSIM == 0)
		{
			JSONArray contacts_info = new JSONArray();
			for (JSONObject oneCon : mTempList) {
				contacts_info.put(oneCon);
			}
			callLua(success, contacts_info.toString(), mStrFuncName);
		}
		else
			callLua(fail, "", mStrFuncName);
	}
}
