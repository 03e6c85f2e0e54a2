/*
 * Builds the DER content of an AlgorithmIdentifier: the algorithm's encoding, then the parameters'
 * encoding.
 */
package AltaVia;

import java.io.ByteArrayOutputStream;

/**
 * An AlgorithmIdentifier: SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 */
class AlgorithmSpec extends DerValue {
  ObjectId algorithm = new ObjectId();
  DerValue parameters = new DerValue();

  AlgorithmSpec() {
    // 0x30 is the DER SEQUENCE tag.
    tag = 0x30;
  }

  @Override
  byte[] content() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(algorithm.getEncoded());
    out.writeBytes(parameters.getEncoded());
    return out.toByteArray();
  }
}
