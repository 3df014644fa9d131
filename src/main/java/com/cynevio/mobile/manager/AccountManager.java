/*
 * Stores an email and password in preferences after passing each through CryptoUtil.encryptData,
 * and reads them back through decryptData into one Account object. Both methods log and swallow
 * any exception instead of passing it on. restoreAccountCredentials fills and returns the same
 * Account instance on every call, so an earlier result changes when a later call runs.
 */
package com.cynevio.mobile.manager;

import com.cynevio.mobile.misc.CryptoUtil;
import com.cynevio.mobile.misc.Log;
import com.cynevio.mobile.misc.LogUtils;
import com.cynevio.mobile.misc.PreferencesHelper;

/**
 *  This class keeps secure preferences. For now only for email and password
 */
public class AccountManager {
  private static final String TAG = LogUtils.makeLogTag(AccountManager.class);

  private PreferencesHelper preferencesHelper;

  /**
   * Single Account reused by every restore call and overwritten in place.
   */
  private Account account;

  public AccountManager(PreferencesHelper preferencesHelper) {
    account = new Account();
    this.preferencesHelper = preferencesHelper;
  }

  /**
   * Both values are encrypted before either is written, so a failure while encrypting the password
   * leaves the stored email untouched too.
   */
  public void saveAccountCredentials(String email, String password) {
    try {
      String encryptEmail = CryptoUtil.encryptData(email);
      String encryptPassword = CryptoUtil.encryptData(password);

      preferencesHelper.setUserEmail(encryptEmail);
      preferencesHelper.setUserPassword(encryptPassword);
    } catch (Exception e) {
      Log.e(TAG, "Save account credentials error: " + e);
    }
  }

  /**
   * If decrypting the email throws, both fields come back as "". If only the password fails, the
   * email holds its decrypted value and the password is "".
   */
  public Account restoreAccountCredentials() {
    String email = "";
    String password = "";
    try {
      email = CryptoUtil.decryptData(preferencesHelper.getUserEmail());
      password = CryptoUtil.decryptData(preferencesHelper.getUserPassword());
    } catch (Exception e) {
      Log.e(TAG, "Restore account credentials error: " + e);
    }

    account.setEmail(email);
    account.setPassword(password);

    return account;
  }

  /**
   * Plain holder. The no-argument constructor leaves both fields null until they are set.
   */
  public static class Account {

    private String email;
    private String password;

    public Account() {
    }

    public Account(String email, String password) {
      this.email = email;
      this.password = password;
    }

    public void setEmail(String email) {
      this.email = email;
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public String getEmail() {
      return email;
    }

    public String getPassword() {
      return password;
    }
  }
}
