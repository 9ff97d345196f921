package tellevik;

/**
 * Host's quick verdict on a SIGQUIT: 0 when it may be an ANR, anything else when it is not.
 */
public interface SigquitChecker {
    int checkSigquit();
}
