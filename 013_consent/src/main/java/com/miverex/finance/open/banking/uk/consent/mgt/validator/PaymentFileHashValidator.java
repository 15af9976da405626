/*
 * Checks that an uploaded payment file is the one promised at initiation by hashing its content
 * and comparing the result with the file hash stored in the initiation. On a mismatch it sets the
 * error flag and message on the supplied upload response, and then returns false. The file parser
 * argument is not used. Only the raw file string takes part.
 */
package com.miverex.finance.open.banking.uk.consent.mgt.validator;

import com.nimbusds.jose.util.StandardCharset;
import com.miverex.finance.open.banking.uk.consent.mgt.data.util.PaymentFileParser;
import com.miverex.finance.open.banking.uk.consent.mgt.model.Initiation;
import com.miverex.finance.open.banking.uk.consent.mgt.model.PaymentFileUploadResponse;
import com.miverex.finance.open.banking.uk.consent.mgt.validator.util.PaymentFileException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validator implementation to verify the SHA256 checksum of the uploaded file matches with the checksum provided
 * in the payment initiation payload.
 */
public class PaymentFileHashValidator implements PaymentFileValidator {

    private static Log log = LogFactory.getLog(PaymentFileHashValidator.class);

    @Override
    public String getName() {

        return "PaymentFileHashValidator";
    }

    @Override
    public boolean validate(PaymentFileParser paymentFileParser, String file, Initiation initiation,
                            PaymentFileUploadResponse fileUploadResponse) throws PaymentFileException {

        String fileHash;
        try {
            // SHA-256 is computed over the UTF-8 bytes of the file string, and the digest is then
            // Base64 encoded, so the initiation hash must be given in that same encoding.
            fileHash = new String(Base64.getEncoder().encode(MessageDigest.getInstance("SHA-256")
                    .digest(file.getBytes(StandardCharset.UTF_8))), "UTF-8");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Either checked exception is wrapped in PaymentFileException, so callers see a single
            // failure type.
            throw new PaymentFileException("Error while calculating the file hash from the uploaded file", e);
        }

        // Exact string match: any difference in encoding or case, or a null initiation hash, leads
        // to the error path.
        if (fileHash.equals(initiation.getFileHash())) {
            // Everything went fine
            return true;
        } else {
            log.error(String.format("File hash doesn't match with the hash provided in the initiation call - received: '%s' original: '%s'", fileHash, initiation.getFileHash()));
            fileUploadResponse.setError(true);
            fileUploadResponse.setErrorString("File hash doesn't match with the hash provided in the initiation call");

            return false;
        }
    }
}
