/*
 * Defines a base class for REST result callbacks in which every method has an empty body, so a
 * subclass overrides only the completions it needs and any callback it leaves alone does nothing
 * when invoked. Because the class is abstract but declares no abstract methods, using it requires
 * a subclass, yet that subclass need not implement anything. Results arrive as primitives,
 * strings, maps of string fields, lists of such maps, raw lists or org.json arrays, depending on
 * the operation.
 */
package com.torlenex.upwords;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

abstract class RestMonkeyListener {
  /**
   * Takes only a message string, so an override gets nothing in its arguments that tells it which
   * request failed.
   */
  public void foundError (final String error) {
  }

  public void getAvatarIndexComplete (final boolean illustration) {
  }

  public void adjustVirtualCurrencyComplete(final boolean success, final int amount, final String currency, final int balance) {
  }

  public void fetchRCBalanceComplete(final boolean success, final int balance) {
  }

  public void findAcocuntComplete(final String errMsg) {
  }

  public void getUserLanguagesComplete(final HashMap<String, String> response) {
  }

  /**
   * Passes the whole networkResponse object rather than parsed fields, so an override reads
   * whatever it needs from that type itself.
   */
  public void okHTTPComplete(final networkResponse response) {
  }

  public void getChatWaitingComplete(final boolean waiting) {
  }

  /**
   * Carries three results together; the new-events flag and count come alongside the success flag,
   * so an override can check isOkay before relying on the other two.
   */
  public void pollingComplete(final boolean isOkay, final boolean newEvents, final int currentCount) {
  }

  public void ignoredPlayerComplete(final boolean ignored) {
  }

  public void getInviterNickComplete(final String parsedNick) {
  }

  public void redeemCodeComplete(final boolean success, final String reward, final String message) {
  }

  public void getVerificationCodeComplete(final boolean success, final String message) {
  }

  public void uploadPhotoComplete(final boolean success, final String message) {
  }

  public void fetchImageURLComplete(final String message) {
  }

  public void verificationEmailComplete(final boolean success, final HashMap<String, String> newUserData,
      final String message) {
  }

  public void getDynamicAdItemsComplete(final ArrayList<HashMap<String, String>> dynamicAdItems) {
  }

  public void googleLoginPrefillComplete(final boolean newUser, final boolean newUserAutoCreated,
      final HashMap<String, String> newUserData, final String message) {
  }

  public void googleFinalizeAccountComplete(final boolean success, final String errorMessage) {
  }

  public void getUnclaimedChallengeRewardsComplete(
      final ArrayList<HashMap<String, String>> unclaimedChallengeRewards) {
  }

  public void getChallengesLeaderBoardComplete(final ArrayList<HashMap<String, String>> leaderBoard) {
  }

  public void getPreviousOpponentsComplete(final ArrayList<HashMap<String, String>> previousOpponents) {
  }

  public void getOpponentsComplete(final ArrayList<HashMap<String, String>> possibleOpponents) {
  }

  public void setHideSuggestedOpponentsComplete(final boolean hiding) {
  }

  /**
   * Unlike the other map results here, values are typed Object rather than String, so an override
   * must cast each value to the type it expects.
   */
  public void getUserInfoComplete(final HashMap<String, Object> userInfo) {
  }

  public void emailLoginComplete(final boolean success, final String errorMessage) {
  }

  public void makeEmailUserComplete(final boolean success, final String pass) {
  }

  /**
   * Takes a boxed Boolean, as do resetPasswordComplete, changePasswordComplete,
   * changeNicknameComplete, setRankUsedComplete and updateGameComplete, so an override that
   * unboxes it in a condition throws NullPointerException when handed null.
   */
  public void changeEmailComplete(final Boolean success) {
  }

  public void resetPasswordComplete(final Boolean success) {
  }

  public void changePasswordComplete(final Boolean success) {
  }

  public void getInviteLinkComplete(final String inviteLink) {
  }

  public void suggestNickComplete(final boolean success, final String nick) {
  }

  public void setLeaderboardOptOutComplete(final boolean success) {
  }

  public void changeNicknameComplete(final Boolean success) {
  }

  public void deleteAccountComplete(final boolean deleted) {
  }

  public void removeDeviceIDComplete(final boolean success) {
  }

  public void checkNewsComplete(final String newsText, final String newsURL) {
  }

  public void checkStreakStatusComplete(final HashMap<String, String> streakStatus) {
  }

  public void processStreaksComplete(final HashMap<String, String> streakResults) {
  }

  public void setNoteComplete(final boolean success) {
  }

  public void getNoteComplete(final boolean success, final String note) {
  }

  public void getRewindUsedComplete(final boolean rewindUsed) {
  }

  public void checkUserStatusComplete(final String status, final String condition) {
  }

  /**
   * Raw ArrayList, as in getChallengesComplete and getChatComplete, so the element type is
   * unchecked and an override must cast each element itself.
   */
  public void getHistoryComplete(final ArrayList playEvents) {
  }

  /**
   * Friends come as an org.json JSONArray rather than parsed maps, so an override reads them
   * through JSONArray accessors, whose get methods throw JSONException on a missing or mistyped
   * entry.
   */
  public void getFriendsComplete(final JSONArray friends) {
  }

  public void getLeaderBoardComplete(final ArrayList<HashMap<String, String>> leaderBoard, final String leaderId) {
  }

  public void setRankUsedComplete(final Boolean success) {
  }

  public void getStatsComplete(final ArrayList<HashMap<String, String>> rankList, final String elo,
      final String winCount, final String lossCount, final String bestStreak, final String worstStreak) {
  }

  public void getGameComplete(final HashMap<String, String> gameData,
      final ArrayList<HashMap<String, String>> replayScript) {
  }

  /**
   * Declaring JSONException here is what lets an overriding method parse JSON without catching
   * that checked exception, and it obliges every caller of this method to handle or declare it;
   * getChallengesComplete does the same.
   */
  public void getGamesComplete(final ArrayList ongoingIds, final ArrayList serverLastAction,
      final ArrayList opponentName, final ArrayList opponentWinLoss, final ArrayList ongoingEloRank,
      final ArrayList opponentIds, final String theirTrays, final String theirSquares, final String yourTrays,
      final String yourSquares, final String yourName, final String yourWinLoss) throws JSONException {
  }

  public void getChallengesComplete(final ArrayList newChallengeList) throws JSONException {
  }

  public void randomGameComplete(final String gameId) {
  }

  public void getChallengeResultsComplete(final ArrayList completedGames, final ArrayList challengeWaiting,
      final ArrayList lbArray, final HashMap<String, String> extraData) {
  }

  public void joinedChallengeComplete(final String gameId) {
  }

  public void declineChallengeComplete(final boolean deleted) {
  }

  public void claimChallengeComplete(final boolean deleted) {
  }

  public void acceptChallengeComplete(final boolean deleted) {
  }

  public void sendGameComplete(final String gameId) {
  }

  public void updateGameComplete(final Boolean deleted) {
  }

  public void editGameComplete(final boolean deleted) {
  }

  public void sendChatComplete(final boolean deleted) {
  }

  public void getChatComplete(ArrayList newChatList) {
  }

}
