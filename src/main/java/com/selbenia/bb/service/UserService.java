/*
 * Reads the device's phone contacts through the contacts ContentResolver and turns each row into a
 * User. Numbers have all whitespace stripped and are kept only when they are 11 digits starting
 * with 1. Each user gets an uppercase initial from the pinyin spelling of its display name, or
 * "#", and state 0. listLocalContact returns every such contact except the caller's own number,
 * sorted by UserComparator, while getLocalContact looks up one number.
 */
package com.selbenia.bb.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;

import com.selbenia.bb.model.User;
import com.selbenia.bb.utils.CharacterParser;
import com.selbenia.bb.utils.UserComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserService {
	
	private static CharacterParser characterParser=CharacterParser.getInstance();
	
	  /**
	   * Rows are read by position, so this column order must match the four index constants below;
	   * reordering either side reads the wrong columns.
	   */
	  public static String[] PHONE_PROJECTION = new String[] {
          Phone.DISPLAY_NAME,
          Phone.NUMBER,
          Photo.PHOTO_ID,
          Phone.CONTACT_ID
  };

  /** 联系人显示名称 **/
  public static final int PHONES_DISPLAY_NAME_INDEX = 0;

  /** 电话号码 **/
  public static final int PHONES_NUMBER_INDEX = 1;

  /** 头像ID **/
  public static final int PHONES_PHOTO_ID_INDEX = 2;

  /** 联系人的ID **/
  public static final int PHONES_CONTACT_ID_INDEX = 3;
  
	
	public List<User> listLocalContact(Context context,String mobile){
		// Stays null when the query returns no cursor, so callers get null rather than an empty
		// list in that case.
		List<User> users=null;
		ContentResolver resolver=context.getContentResolver();
		Cursor phoneCursor=resolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, null, null, null);		
		if(phoneCursor!=null){			
			users=new ArrayList<User>();
			while(phoneCursor.moveToNext()){
				User user=new User();
				String usernumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				if(TextUtils.isEmpty(usernumber)){
	                continue;
	            }
				// Removes every whitespace run, e.g. "138 0013 8000" becomes "13800138000", before
				// the own-number comparison. That comparison is exact, so mobile must be passed
				// without spaces.
				usernumber = usernumber.replaceAll("\\s*", "");
				if(usernumber.equals(mobile)){
					continue;
				}
				// Accepts exactly eleven digits with a leading 1; "+8613800138000" has a prefix
				// and is skipped.
				Pattern pattren=Pattern.compile("^1\\d{10}$");
                Matcher matcher=pattren.matcher(usernumber);
		        if (!matcher.find()) {
                    continue;
                }
	            String username = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
	            user.setId(usernumber);
	            user.setUsername(username);
	            String pinyin = characterParser.getSpelling(username);
	            // The first spelled letter is uppercased; anything outside A-Z, such as a digit,
	            // becomes "#".
	            String character = pinyin.substring(0,1);
	            character=character.toUpperCase();
	            if(character.matches("[A-Z]")){
	            	user.setCharacter(character);
	            }
	            else{
	            	user.setCharacter("#");
	            }
	            user.setState(0);
	            users.add(user);
			}	
			phoneCursor.close();
			// Sorting runs only after all rows are collected and the cursor is closed.
			Collections.sort(users, new UserComparator());
		}
		return users;
	}
	
	public User getLocalContact(Context context,String mobile){
		User user=null;
		ContentResolver resolver=context.getContentResolver();
		// The provider matches the stored number text exactly, before any whitespace stripping
		// done below.
		Cursor phoneCursor=resolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.NUMBER+"=?", new String[]{mobile}, null);		
		if(phoneCursor==null){
			return null;
		}
		// Only the first matching row is used; with no rows the method falls through and returns
		// null after closing the cursor.
		if(phoneCursor.moveToFirst()){
			user=new User();
			String usernumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
			if(TextUtils.isEmpty(usernumber)){
                phoneCursor.close();
                return null;
            }
			usernumber = usernumber.replaceAll("\\s*", "");
			Pattern pattren=Pattern.compile("^1\\d{10}$");
            Matcher matcher=pattren.matcher(usernumber);
	        if (!matcher.find()) {
                phoneCursor.close();
                return null;
            }
            String username = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
            user.setId(usernumber);
            user.setUsername(username);
            String pinyin = characterParser.getSpelling(username);
            String character = pinyin.substring(0,1);
            character=character.toUpperCase();
            if(character.matches("[A-Z]")){
            	user.setCharacter(character);
            }
            else{
            	user.setCharacter("#");
            }
            user.setState(0);
          }	
		phoneCursor.close();
		return user;
	}
	

}
