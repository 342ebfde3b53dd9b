/*
 * Maps a user profile stored on Parse, covering personal details, car details, car options, fare
 * amounts, ratings, debt, status, mode and role, with one getter and setter pair per Parse key.
 * Each of the three photos is a ParseFile, and each has a separate integer rotation value kept
 * beside it. The static getQuery helper fetches up to 1000 profiles at a time.
 */
package com.parse.mobitaxi.entity;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * The annotation ties this subclass to the "ParseUserProfile" Parse class.
 */
@ParseClassName("ParseUserProfile")
public class ParseUserProfile extends ParseObject {
	public int getUserId() {
		return getInt("userId");
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public String getName() {
		return getString("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getSurname() {
		return getString("surname");
	}

	public void setSurname(String surname) {
		put("surname", surname);
	}

	/**
	 * The year of birth is kept as a string, not a number, so any numeric comparison needs parsing
	 * first.
	 */
	public String getYearOfBirth() {
		return getString("yearOfBirth");
	}

	public void setYearOfBirth(String yearOfBirth) {
		put("yearOfBirth", yearOfBirth);
	}

	public String getCarModel() {
		return getString("carModel");
	}

	public void setCarModel(String carModel) {
		put("carModel", carModel);
	}

	/**
	 * The car year is also stored as a string.
	 */
	public String getCarYear() {
		return getString("carYear");
	}

	public void setCarYear(String carYear) {
		put("carYear", carYear);
	}

	public String getCarColor() {
		return getString("carColor");
	}

	public void setCarColor(String carColor) {
		put("carColor", carColor);
	}

	public String getCarNumber() {
		return getString("carNumber");
	}

	public void setCarNumber(String carNumber) {
		put("carNumber", carNumber);
	}

	/**
	 * The car option flags use the same key names as the matching order flags ("childrenSeat",
	 * "nonSmoking", "freeWifi", "allBeltsWork"), which allows a profile to be compared with an
	 * order flag by flag.
	 */
	public Boolean hasChildrenSeat() {
		return getBoolean("childrenSeat");
	}

	public void setChildrenSeat(Boolean childrenSeat) {
		put("childrenSeat", childrenSeat);
	}

	public Boolean isNonSmoking() {
		return getBoolean("nonSmoking");
	}

	public void setNonSmoking(Boolean nonSmoking) {
		put("nonSmoking", nonSmoking);
	}

	public Boolean hasFreeWifi() {
		return getBoolean("freeWifi");
	}

	public void setFreeWifi(Boolean freeWifi) {
		put("freeWifi", freeWifi);
	}

	public Boolean doAllBeltsWork() {
		return getBoolean("allBeltsWork");
	}

	public void setAllBeltsWork(Boolean allBeltsWork) {
		put("allBeltsWork", allBeltsWork);
	}

	/**
	 * The four fare amounts are stored as whole integers, so any fractional value must be rounded
	 * before it is set.
	 */
	public int getMinAmount() {
		return getInt("minAmount");
	}

	public void setMinAmount(int minAmount) {
		put("minAmount", minAmount);
	}

	public int getKmAmount() {
		return getInt("kmAmount");
	}

	public void setKmAmount(int kmAmount) {
		put("kmAmount", kmAmount);
	}

	public int getForTakeAmount() {
		return getInt("forTakeAmount");
	}

	public void setForTakeAmount(int forTakeAmount) {
		put("forTakeAmount", forTakeAmount);
	}

	public int getWaitingAmount() {
		return getInt("waitingAmount");
	}

	public void setWaitingAmount(int waitingAmount) {
		put("waitingAmount", waitingAmount);
	}

	public String getGender() {
		return getString("gender");
	}

	public void setGender(String gender) {
		put("gender", gender);
	}

	/**
	 * The rating values are doubles, unlike the integer amounts above.
	 */
	public double getRating() {
		return getDouble("rating");
	}

	public void setRating(double rating) {
		put("rating", rating);
	}

	public double getCarRating() {
		return getDouble("carRating");
	}

	public void setCarRating(double carRating) {
		put("carRating", carRating);
	}

	/**
	 * The total debt is a whole integer, with the same unit as the amounts.
	 */
	public int getTotalDebt() {
		return getInt("totalDebt");
	}

	public void setTotalDebt(int totalDebt) {
		put("totalDebt", totalDebt);
	}

	public String getStatus() {
		return getString("status");
	}

	public void setStatus(String status) {
		put("status", status);
	}

	public String getMode() {
		return getString("mode");
	}

	public void setMode(String mode) {
		put("mode", mode);
	}

	public String getRole() {
		return getString("role");
	}

	public void setRole(String role) {
		put("role", role);
	}

	/**
	 * Setting a ParseFile only attaches it to this profile; the file and the profile are saved
	 * through the Parse SDK.
	 */
	public void setUserCarIdPhoto(ParseFile userCarIdPhoto) {
		put("userCarIdPhoto", userCarIdPhoto);
	}

	public ParseFile getUserCarIdPhoto() {
		return getParseFile("userCarIdPhoto");
	}

	public void setUserIdPhoto(ParseFile userIdPhoto) {
		put("userIdPhoto", userIdPhoto);
	}

	public ParseFile getUserIdPhoto() {
		return getParseFile("userIdPhoto");
	}

	public void setProfilePhoto(ParseFile profilePhoto) {
		put("profilePhoto", profilePhoto);
	}

	public ParseFile getProfilePhoto() {
		return getParseFile("profilePhoto");
	}

	/**
	 * This rotation goes with profilePhoto; the other two photos each have their own rotation key,
	 * so a rotation must be updated with its own photo.
	 */
	public void setProfilePhotoRotate(int profilePhotoRotate) {
		put("profilePhotoRotate", profilePhotoRotate);
	}

	public int getProfilePhotoRotate() {
		return getInt("profilePhotoRotate");
	}

	public void setUserIdPhotoRotate(int userIdPhotoRotate) {
		put("userIdPhotoRotate", userIdPhotoRotate);
	}

	public int getUserIdPhotoRotate() {
		return getInt("userIdPhotoRotate");
	}

	public void setUserCarIdPhotoRotate(int userCarIdPhotoRotate) {
		put("userCarIdPhotoRotate", userCarIdPhotoRotate);
	}

	public int getUserCarIdPhotoRotate() {
		return getInt("userCarIdPhotoRotate");
	}

	/**
	 * Results are capped at 1000 profiles per query.
	 */
	public static ParseQuery<ParseUserProfile> getQuery() {
		return ParseQuery.getQuery(ParseUserProfile.class).setLimit(1000);
	}
}
