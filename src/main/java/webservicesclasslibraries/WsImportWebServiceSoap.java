/*
 * SOAP port interface with one operation that sends an index, a text line and a year string, and
 * returns a boolean.
 */
package webservicesclasslibraries;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "WsImportWebServiceSoap", targetNamespace = "http://tempuri.org/")
public interface WsImportWebServiceSoap {

    /**
     * The action and the element names must match what the server's WSDL declares, or the request
     * is rejected.
     */
    @WebMethod(action = "http://tempuri.org/wmxInsertSMDRLineIntoDB")
    @WebResult(name = "wmxInsertSMDRLineIntoDBResult", targetNamespace = "http://tempuri.org/")
    public boolean wmxInsertSMDRLineIntoDB(
        @WebParam(name = "idx", targetNamespace = "http://tempuri.org/") int idx,
        @WebParam(name = "smdrLine", targetNamespace = "http://tempuri.org/") String smdrLine,
        @WebParam(name = "dbYear", targetNamespace = "http://tempuri.org/") String dbYear);
}
