import java.io.DataInputStream;

public class ChecksumReader {
	public static int UNSET = Short.MAX_VALUE; 
	public static int READ_ERROR = -2;
	public static int BAD_CHECKSUM = -1;

	// square-and-multiply modular exponentiation
	private static int modPow(int base, int power, int modulus) {
		int result = 1;
		int powBits = 32;
		long powered = power & (1 << (powBits - 1)); 
		long p = (powered > 0) ? base : 1;
		// Bits 30 down to 0 are scanned, each squaring and then multiplying when set; e.g. base 3,
		// power 5, modulus 7 gives 3^5 = 243, and 243 mod 7 = 5.
		for (int i = powBits - 2; i >= 0; i--) {
			p = p * p % modulus;
			boolean bitSet = ((power & (1 << i)) > 0);
			if (bitSet) {
				p = p * base % modulus;
			}
		}
		result = (int)p;
		return result;
	}

	/**
	 * Reads a value followed by base, power and modulus; the value is
	 * returned only if it matches the computed checksum.
	 */
	public static int readVerifiedInt(DataInputStream dis) {
		int modulus, base, power;
		int checksume = 0;

		try {
			// Fields come in this order, and any read failure, including end of stream, gives
			// READ_ERROR.
			checksume = dis.readInt();
			base = dis.readInt();
			power = dis.readInt();
			modulus = dis.readInt();
		} catch (Exception e) {
			e.printStackTrace();
			return READ_ERROR;
		}

		// Only a value equal to this result XORed with 0x8888 is returned.
		int enckey = modPow(base, power, modulus) ^ 0x8888;
		if (checksume == enckey)
			return checksume;
		else
			return BAD_CHECKSUM;
	}
	
}
