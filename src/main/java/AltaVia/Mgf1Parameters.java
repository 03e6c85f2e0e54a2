package AltaVia;

/**
 * PKCS #1 [PKCS1] defines the mask generation function MGF1.
 */
class  Mgf1Parameters extends AlgorithmSpec {

  /**
   * Parameters of the hash algorithm nested inside the MGF1 parameters.
   */
  AlgorithmSpec params = new AlgorithmSpec ();

  public Mgf1Parameters () {
    algorithm.oid = "1.2.840.113549.1.1.8";
    parameters = params;
    params.parameters.setEncoded(false);
    // SHA-1
    params.algorithm.oid = "1.3.14.3.2.26";
  }
}
