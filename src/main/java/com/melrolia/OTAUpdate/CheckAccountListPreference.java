/*
 * A list preference that opens its dialog only when the device holds at least one account of the
 * queried type, and otherwise keeps the dialog state for a later manual open.
 */
package com.melrolia.OTAUpdate;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CheckAccountListPreference extends ListPreference{
	private Bundle m_objState = null; 
	
	public CheckAccountListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	protected void showDialog(Bundle state) {
		Account[] aryAccount = AccountManager.get(getContext()).getAccountsByType("com.melrolia.account");
		
		if(aryAccount.length <= 0)
		{
			m_objState = state;
		}
		else {
			super.showDialog(state);
			m_objState = null;
		}
	}
	
	
	/**
	 * Opens the held-back dialog on request, then clears the stored state.
	 */
	public void ShowDialogManually() {
		super.showDialog(m_objState);
		m_objState = null;
	}
}
