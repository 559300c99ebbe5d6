/**
 * Stand-in for the operator billing behind the pay-per-level prompt, which is not rebuilt here.
 * Every charge answers unpaid (1); only a test's own call to answerPaid makes it answer 0, paid.
 */
public class PaymentClient {

	private static byte answer = 1;

	static void answerPaid(boolean paid) {
		answer = paid ? (byte) 0 : (byte) 1;
	}

	public byte charge(byte amount) {
		return answer;
	}
}
