/*
 * Reads the environment on each call; nothing is cached.
 */
package coldfusion.serverless;

public class ServerlessUtil {
    /**
     * True when running inside the serverless runtime, which sets LAMBDA_TASK_ROOT.
     */
    public static boolean isLambdaEnv() {
        return System.getenv("LAMBDA_TASK_ROOT") != null;
    }
}
