package com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.model;

import com.miverex.finance.open.banking.consent.mgt.berlin.v100.mgt.util.OtpFormatEnum;

/**
 * This data element may be contained, if the challenge itself is needed for the next transaction step in the embedded
 * approach. It shall be contained if an OTP data for a mobile device is needed. Details for an image or
 * additional information may be given. In these cases further details are contained in the
 * additionalInformation field.
 */

public class Challenge {

    // This element contains the base64 encoding of the image’s binary data
    private String image = null;
    /**
     * Maximal length for OTP to be typed in by the PSU, in case of an SMS OTP or an application based OTP.
     * This attribute may be used in a Multilevel SCA where the OTP
     * is used in an additional transaction authorisation step,
     * following an additional SCA step. It does not necessarily indicate the
     * length of a TOP for a SCA method with dynamic linking.
     */
    private Integer otpMaxLength = null;
    /**
     * Format type of the OTP to be typed in. The admitted values are “characters”, “integer” or “string”
     */
    private OtpFormatEnum otpFormat = null;
    // Additional explanation.
    private String additionalInformation = null;

    /**
     * @param image base64 content
     */

    public void setImage(String image) {

        // Stored as given. The value is neither checked to be valid base64 nor decoded here.
        this.image = image;
    }

    /**
     * @param otpMaxLength Maximum OTP length
     */
    public void setOtpMaxLength(Integer otpMaxLength) {

        // Boxed Integer, so null can mean no length is given. There is no range check, so zero or
        // negative values are kept.
        this.otpMaxLength = otpMaxLength;
    }

    /**
     * @param otpFormat Format of the OTP sent
     */
    public void setOtpFormat(OtpFormatEnum otpFormat) {

        // Null leaves the OTP format unspecified.
        this.otpFormat = otpFormat;
    }

    /**
     * @param additionalInformation Additional info
     */
    public void setAdditionalInformation(String additionalInformation) {

        // Per the class comment, this carries the further details when an image or extra
        // information is supplied.
        this.additionalInformation = additionalInformation;
    }

    /**
     * @return base64 content
     */
    public String getImage() {
        return image;
    }

    /**
     * @return Maximum OTP length
     */
    public Integer getOtpMaxLength() {
        // May return null. Unboxing into an int without a check throws NullPointerException.
        return otpMaxLength;
    }

    /**
     * @return Format of the OTP sent
     */
    public OtpFormatEnum getOtpFormat() {
        return otpFormat;
    }

    /**
     * @return Additional info
     */
    public String getAdditionalInformation() {
        return additionalInformation;
    }


}
