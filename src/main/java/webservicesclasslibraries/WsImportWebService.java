/*
 * JAX-WS client for the import web service. Each instance loads its WSDL from a URL when it is
 * constructed, and getWsImportWebServiceSoap returns a proxy for the operation.
 */
package webservicesclasslibraries;

import java.net.MalformedURLException;
import java.net.URL;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

// The WSDL address is the setting wsimport.url (a system property).
@WebServiceClient(name = "WsImportWebService", targetNamespace = "http://tempuri.org/")
public class WsImportWebService extends Service {

    public final static String NAMESPACE = "http://tempuri.org/";

    /**
     * The property is read on every construction, so setting it beforehand redirects later
     * instances; a malformed value throws MalformedURLException.
     */
    public WsImportWebService() throws MalformedURLException {
        super(new URL(System.getProperty("wsimport.url", "http://localhost:8089/WsImportWebService.asmx?WSDL")),
              new QName(NAMESPACE, "WsImportWebService"));
    }

    @WebEndpoint(name = "WsImportWebServiceSoap")
    public WsImportWebServiceSoap getWsImportWebServiceSoap() {
        // The local name must name a port in the loaded WSDL, or getPort fails.
        return super.getPort(new QName(NAMESPACE, "WsImportWebServiceSoap"), WsImportWebServiceSoap.class);
    }
}
