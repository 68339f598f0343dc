package br.com.ixrinia.prp.mobile.prp.operation;

/**
 * Aviso entregue aos handlers OnFinished da CameraPreview; só o fato de chegar importa.
 */
public class PrpMessage {
}
