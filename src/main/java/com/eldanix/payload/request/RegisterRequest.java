/*
 * Carries the body of a sign-up request: Jakarta Bean Validation annotations bound each field's
 * content and length when a validator checks it, and Lombok generates the accessors, equality and
 * toString.
 */
package com.eldanix.payload.request;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class RegisterRequest {

	@NotBlank
	@Size(min = 1, max = 60)
	private String name;

	@NotBlank
	@Email
	@Size(max = 60)
	private String email;

	/**
	 * The pattern repeats the 6–64 length limit and admits only visible characters, so "abc 123"
	 * fails on its space.
	 */
	@NotBlank
	@Size(min = 6, max = 64)
	@Pattern(
			regexp = "^[\\p{Graph}]{6,64}$",
			message = "The password must contain 6\u201364 visible characters with no spaces."
	)
	private String password;

	/**
	 * Stays false when the JSON omits it.
	 */
	private Boolean isDarkMode = false;
	/**
	 * Cascades validation, so a picture with a blank url fails the whole request.
	 */
	@Valid
	private ProfilePicture profilePicture;

	@Size(max = 5)
	private String lang;

	/**
	 * Limits the list to 16 entries; the entries themselves are not length-checked.
	 */
	@Size(max = 16)
	private List<String> acceptedConsents;

	@Size(max = 80) private String from;
	@Size(max = 80) private String via;
	@Size(max = 80) private String firstTouch;
	@Size(max = 80) private String src;
	@Size(max = 200) private String gclid;
	@Size(max = 80) private String template;
	@Size(max = 32) private String source;
	/**
	 * Jackson ignores this field, so a request body cannot fill it.
	 */
	@JsonIgnore private String invitedBy;
	@Size(max = 32) private String ref;
	@Size(max = 64) private String sendLinkCode;
	@Size(max = 22) private String liveObjectCode;
	@Size(max = 40) private String viaFormId;
	@Size(max = 64) private String externalRoomId;
	@Size(max = 40) private String viaDriveId;
	@Size(max = 22) private String viaBookingCode;
	@Size(max = 2000) private String returnUrl;
	@Size(max = 200) private String contactInvite;

	@Setter
	@Getter
	public static class ProfilePicture {
		@NotBlank
        private String url;

	}
}
