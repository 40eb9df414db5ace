/*
 * Accepts a typed card number only if it has the right length and a correct Luhn check digit.
 */
package devTools;

/**
 * Checks a payment card number as typed in the checkout form: 12 to 19 digits (spaces and dashes
 * between them are allowed) whose Luhn (mod 10) check digit is right.
 */
public class CardValidator {

    public static boolean isValidNumber(String number) {
        if (number == null) {
            return false;
        }
        String digits = number.replaceAll("[ -]", "");
        // Once spaces and dashes are removed, anything other than 12 to 19 ASCII digits fails,
        // including other separators.
        if (!digits.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // From the rightmost digit, every second digit is doubled (less 9 when over 9).
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    // Subtracting 9 equals adding the two digits of the product; for example 7
                    // doubles to 14, which becomes 5.
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        // For example "4111 1111 1111 1111": the doubled digits are the 4 and seven 1s, giving 8 +
        // 14 = 22, and the other eight 1s add 8. The sum of 30 divides by 10, so the number
        // passes.
        return sum % 10 == 0;
    }
}
