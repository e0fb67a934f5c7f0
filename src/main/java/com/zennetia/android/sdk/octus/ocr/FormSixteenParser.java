/*
 * Reads a Form 16 over many OCR frames, one field at a time. Each call looks in the text for the
 * next section label, copies that field into result, sets the matching session flag and updates
 * the on-screen step. The employer, employee, PAN, assessment-year and amount flags are gated in
 * that order, so a field is taken only after the field before it has been read. When every
 * required result field is filled, the document type is set and the side is reported done.
 */
package com.zennetia.android.sdk.octus.ocr;

import com.zennetia.android.sdk.scanid.response.OctusResult;
import com.zennetia.android.sdk.scanid.util.Document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormSixteenParser {
    public ResultCallback listener;
    public OctusResult result;
    public IdScanDetector session;

    public FormSixteenParser(IdScanDetector session, OctusResult result, ResultCallback listener) {
        this.session = session;
        this.listener = listener;
        this.result = result;
    }

    public void parseText(String text, TempDataPoint tempData) {

        if (!session.employerRead) {
            session.activity.updateInstructionForm16("Step 1 : Focus on Name and address of the Employer", 0);
        }

        if (text.contains("Name and address of the Employer") && !session.employerRead) {
            // The search uses the last occurrence of the label. The check that follows needs it
            // past index 0, so a label at the very start of the text is ignored, and the last
            // ".com" after it, so an e-mail ending before the label is not taken.
            int indexStart = text.lastIndexOf("Name and address of the Employer");
            int indexEnd = text.lastIndexOf(".com");

            if (indexStart > 0 && indexEnd > indexStart) {
                // skip the label (33 characters) and keep the ".com" ending
                String employerName = text.substring(indexStart + 33, indexEnd + 4).trim();
                result.setName1(employerName);
                session.employerRead = true;
                session.activity.updateInstructionForm16("Step 2 : Focus on Name and address of the Employee", 1);

            }
        }

        if (text.contains("Name and address of the Employee") && !session.employeeRead && session.employerRead) {
            int indexStart = text.lastIndexOf("Name and address of the Employee");

            Pattern pp = Pattern.compile("\\d{6}");
            Matcher matchPlace = pp.matcher(text);
            int indexEnd = 0;

            // find(start) resets the matcher and searches from the label onward, so six-digit runs
            // before the employee label are ignored.
            if (matchPlace.find(indexStart)) {

                // The first six-digit run after the label: the employee's PIN code.
                indexEnd = matchPlace.start();
            }

            // indexEnd stays 0 when no six-digit run follows the label, which skips this block
            // until a later frame shows one.
            if (indexStart > 0 && indexEnd > 0) {
                // from after the label up to and including the six-digit pin code
                String employeeName = text.substring(indexStart + 33, indexEnd + 6).trim();
                result.setName2(employeeName);
                session.employeeRead = true;
                if(session.employerRead){
                    session.activity.updateInstructionForm16("Step 3 : Focus on PAN of the Employee", 2);
                }
            }
        }

        // A PAN has five letters, four digits and one letter; the first such run anywhere in the
        // text is taken, not necessarily the one beside its label.
        Pattern patternPAN = Pattern.compile("[a-zA-Z]{5}\\d{4}[a-zA-Z]");
        Matcher matcherPAN = patternPAN.matcher(text);
        if (matcherPAN.find() && text.contains("PAN of the Employee") && !session.panRead && session.employeeRead) {
            String data = matcherPAN.group().trim();
            result.setDocumentNumber1(data);
            session.panRead = true;
            if(session.employerRead && session.employeeRead){
                session.activity.updateInstructionForm16("Step 4 : Focus on Assessment Year", 3);
            }
        }


        // A range such as 2023-24 is stored in the date-of-birth field; the first match anywhere
        // in the text is used.
        Pattern patternDate = Pattern.compile("\\d{4}(-)\\d{2}");
        Matcher matchYear = patternDate.matcher(text);
        if (matchYear.find() && text.contains("Assessment Year") && !session.assessmentYearRead && session.panRead) {

            String data = matchYear.group().trim();
            result.setDateOfBirth(data);
            session.assessmentYearRead = true;
            if(session.employerRead && session.employeeRead && session.panRead){
                session.activity.updateInstructionForm16("Step 5 : Focus on Amount Paid/Credited", 4);
            }
        }

        Pattern patternAmount = Pattern.compile("\\d+\\.\\d+");
        Matcher matchAmount = patternAmount.matcher(text);
        // Every decimal number is visited while the label is present, so the last one in the text
        // becomes the amount, e.g. 12.50 and then 450000.00 gives 450000.00.
        while (matchAmount.find() && text.contains("Amount paid/credited") && session.assessmentYearRead) {
            String data = matchAmount.group().trim();
                result.setExpiryDate(data);
                result.setCode("ID_FRM");
                session.amountRead = true;
        }

        if(session.employerRead && session.employeeRead && session.panRead && session.assessmentYearRead && session.amountRead){
            session.activity.updateInstructionForm16("You're Done", 5);
        }

        // The document number must be longer than five characters, which a ten-character PAN
        // meets.
        if (result.getName1().length() > 0 && result.getName2().length() > 0 &&
                result.getDocumentNumber1().length() > 5 && result.getDateOfBirth().length() > 0 && result.getExpiryDate().length() > 0) {

            result.setDocumentType(Document.FRM16.toString());
            listener.markSideDone(result);
        }
    }
}
