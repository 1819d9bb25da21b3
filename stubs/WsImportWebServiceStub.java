// Stand-in for the import web service (an ASMX service that inserts call records into the
// database), with the names of webservicesclasslibraries.WsImportWebServiceSoap. A record of
// seven fields is appended to the file named after dbYear (dbYear.txt) in its folder.
// Start: WsImportWebServiceStub [port] [folder]
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import webservicesclasslibraries.WsImportWebServiceSoap;

@WebService(serviceName = "WsImportWebService", portName = "WsImportWebServiceSoap",
        targetNamespace = "http://tempuri.org/", endpointInterface = "webservicesclasslibraries.WsImportWebServiceSoap")
public class WsImportWebServiceStub implements WsImportWebServiceSoap {
    final File folder;

    public WsImportWebServiceStub(File folder) {
        this.folder = folder;
    }

    public static Endpoint publish(int port, File folder) {
        return Endpoint.publish("http://localhost:" + port + "/WsImportWebService.asmx", new WsImportWebServiceStub(folder));
    }

    public static void main(String[] args) {
        publish(args.length > 0 ? Integer.parseInt(args[0]) : 8089, new File(args.length > 1 ? args[1] : "."));
    }

    public boolean wmxInsertSMDRLineIntoDB(int idx, String smdrLine, String dbYear) {
        // Tipo, Interno, Lext, Fecha, Hora, Duracion, Numero
        if (smdrLine.trim().split(" +").length != 7) return false;
        try (FileWriter out = new FileWriter(new File(folder, dbYear + ".txt"), true)) {
            out.write(smdrLine.trim() + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
