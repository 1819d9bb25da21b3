/*
 * JUnit 4 tests that start in-process BufferDevice servers on free ports and drive them with real
 * BSocket clients. They cover login, full and filtered downloads, erasing, user management, CSV
 * conversion, upload to a published web service stub, and the version string. device() starts each
 * server and records it, and stopDevices closes them after every test; files live in a
 * TemporaryFolder that is removed after each test.
 */
import static org.junit.Assert.*;

import app.App;
import bsocket.BSocket;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.ws.Endpoint;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BSocketTest {
    /**
     * The administrator password given to every device these tests create.
     */
    static final String CLAVE = "clave";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    List<BufferDevice> devices = new ArrayList<>();

    @After
    public void stopDevices() throws Exception {
        // Closing the server socket makes accept throw, so the device's loop sees isClosed and its
        // thread ends.
        for (BufferDevice d : devices) d.server.close();
    }

    static String record(int i) {
        // Even i gives "S 201", odd i gives "E 202", and the number is padded to 13 columns, so
        // each line plus CRLF is exactly 48 bytes.
        return String.format("%s %d 01 12/12/26 10:15 00:02:31 %13d", i % 2 == 0 ? "S" : "E", 201 + i % 2, 1145000000L + i);
    }

    static byte[] records(int n) {
        String s = "";
        // n records make 48 × n bytes.
        for (int i = 0; i < n; ++i) s += record(i) + "\r\n";
        return s.getBytes();
    }

    // a device whose answers reach the client in two reads, as over a slow network
    static class SplitDevice extends BufferDevice {
        SplitDevice(byte[] data) throws IOException {
            super(0, CLAVE, data);
        }

        void serve(DataInputStream in, OutputStream out) throws IOException {
            // Each write longer than one byte sends its first byte alone, pauses 50 ms, then sends
            // the rest, so the client must keep reading until it has every byte; single status
            // bytes pass through whole.
            super.serve(in, new FilterOutputStream(out) {
                public void write(byte[] b, int off, int len) throws IOException {
                    if (len > 1) {
                        // off++ skips the byte already sent and --len drops it from the count.
                        out.write(b, off++, 1);
                        try { Thread.sleep(50); } catch (InterruptedException e) { }
                        --len;
                    }
                    out.write(b, off, len);
                }
            });
        }
    }

    /**
     * Port 0 lets the system pick a free port, which port() then reports.
     */
    BufferDevice device(byte[] data) throws Exception {
        return device(new BufferDevice(0, CLAVE, data));
    }

    BufferDevice device(BufferDevice d) {
        // The accept loop runs on the device's own thread while the test acts as the client.
        d.start();
        devices.add(d);
        return d;
    }

    BSocket login(BufferDevice d, String passwd, int flexible) throws Exception {
        return new BSocket("localhost", passwd, d.port(), flexible);
    }

    @Test
    public void logIn() throws Exception {
        BufferDevice d = device(new byte[0]);
        // A correct password logs in; a wrong one fails with the authentication message.
        login(d, CLAVE, BSocket.ADMIN_CODE).Close();
        assertTrue(assertThrows(Exception.class, () -> login(d, "otra", BSocket.ADMIN_CODE)).getMessage().startsWith("Error durante autenticación"));
        // Flexible 201 has no user on this device, yet the length error is what comes back for an
        // 11-character password.
        assertEquals("La contraseña no puede tener más de 10 caracteres.", 
                assertThrows(Exception.class, () -> login(d, "12345678901", 201)).getMessage());
    }

    @Test
    public void downloadWritesAllPagesAndTheTail() throws Exception {
        // 11 pages (more than one batch of 10) and a tail of 32 bytes, then of 512 (8 whole blocks),
        // then the first again from a device whose answers arrive split
        byte[] data = records(470);
        // 470 records are 22560 bytes and 480 are 23040; each download must return that count and
        // write the device memory byte for byte.
        for (BufferDevice d : new BufferDevice[] {device(data), device(records(480)), device(new SplitDevice(data))}) {
            File f = tmp.newFile();
            BSocket b = login(d, CLAVE, BSocket.ADMIN_CODE);
            assertEquals(d.memory.length, b.saveLogToFile(f.getPath(), false));
            b.Close();
            assertArrayEquals(d.memory, Files.readAllBytes(f.toPath()));
        }
        // a download on a lost connection fails instead of reporting the bytes it got
        BSocket b = login(device(data), CLAVE, BSocket.ADMIN_CODE);
        // Closing first means the download runs on a dead connection and must throw rather than
        // return a count.
        b.Close();
        assertThrows(Exception.class, () -> b.saveLogToFile(tmp.newFile().getPath(), false));
    }

    @Test
    public void downloadAndDeleteEmptiesTheDevice() throws Exception {
        BufferDevice d = device(records(50));
        BSocket b = login(d, CLAVE, BSocket.ADMIN_CODE);
        // 50 records are 2400 bytes; the erase flag is then checked from a fresh login, where both
        // counts must read zero.
        assertEquals(50 * 48, b.saveLogToFile(tmp.newFile().getPath(), true));
        b.Close();
        b = login(d, CLAVE, BSocket.ADMIN_CODE);
        assertEquals(0, b.getPagesLength());
        assertEquals(0, b.getFRamLength());
        b.Close();
    }

    @Test
    public void userDownloadKeepsOnlyItsLines() throws Exception {
        BufferDevice d = device(records(50));
        BSocket b = login(d, CLAVE, BSocket.ADMIN_CODE);
        // The administrator creates user 202, whose login then uses that user's own password and
        // flexible.
        b.addUser(202, "u202");
        b.Close();
        File f = tmp.newFile();
        b = login(d, "u202", 202);
        // Records alternate between 201 and 202, so 25 of the 50 lines match, giving 25 × 48 =
        // 1200 bytes; readAllLines drops the CRLF, and the lines must be the odd records in order.
        assertEquals(25 * 48, b.saveLogToFileAndFilter(f.getPath(), 202));
        b.Close();
        List<String> lines = Files.readAllLines(f.toPath());
        assertEquals(25, lines.size());
        for (int i = 0; i < 25; ++i) assertEquals(record(2 * i + 1), lines.get(i));
    }

    @Test
    public void addAndDeleteUser() throws Exception {
        BufferDevice d = device(new byte[0]);
        BSocket b = login(d, CLAVE, BSocket.ADMIN_CODE);
        // The 10-character limit is also applied when adding a user.
        assertEquals("La contraseña no puede tener más de 10 caracteres.", 
                assertThrows(Exception.class, () -> b.addUser(301, "12345678901")).getMessage());
        b.addUser(301, "u301");
        // On an empty device the first user lands in slot 0.
        assertEquals(301, b.getUserFlex(0));
        b.Close();
        login(d, "u301", 301).Close();
        BSocket c = login(d, CLAVE, BSocket.ADMIN_CODE);
        // After slot 0 is deleted it reads 0 and that user's login must fail.
        c.deleteUser(0);
        assertEquals(0, c.getUserFlex(0));
        c.Close();
        assertThrows(Exception.class, () -> login(d, "u301", 301));
    }

    @Test
    public void deleteAllDataEmptiesTheDevice() throws Exception {
        BufferDevice d = device(records(50));
        BSocket b = login(d, CLAVE, BSocket.ADMIN_CODE);
        b.deleteAllData();
        b.Close();
        b = login(d, CLAVE, BSocket.ADMIN_CODE);
        assertEquals(0, b.getPagesLength() + b.getFRamLength());
        b.Close();
    }

    @Test
    public void convertTxtToCSV() throws Exception {
        File txt = tmp.newFile(), csv = tmp.newFile();
        // The middle line has text before record(1), so the expected CSV keeps only records 0 and
        // 2 under a header, with the number's padding spaces removed.
        Files.write(txt.toPath(), (record(0) + "\r\nMAL" + record(1) + "\r\n" + record(2) + "\r\n").getBytes());
        BSocket.convertTxtToCSV(txt.getPath(), csv.getPath());
        assertEquals(Arrays.asList("Tipo,Interno,Lext,Fecha,Hora,Duracion,Numero",
                "S,201,01,12/12/26,10:15,00:02:31,1145000000", "S,201,01,12/12/26,10:15,00:02:31,1145000002"),
                Files.readAllLines(csv.toPath()));
    }

    @Test
    public void saveDataToWebStream() throws Exception {
        int port;
        // Opening and closing a ServerSocket on port 0 yields a port that is free for the moment.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Must be set before saveDataToWebStream builds the WsImportWebService, whose constructor
        // reads it.
        System.setProperty("wsimport.url", "http://localhost:" + port + "/WsImportWebService.asmx?WSDL");
        Endpoint service = WsImportWebServiceStub.publish(port, tmp.getRoot());
        File txt = tmp.newFile(), out = tmp.newFile(), out2 = tmp.newFile();
        Files.write(txt.toPath(), (record(0) + "\r\nlinea sin formato\r\n").getBytes());
        // The count covers every line read, rejected or not: 48 bytes for record(0) plus 17
        // characters and CRLF for the second line.
        assertEquals(48 + 19, BSocket.saveDataToWebStream(txt.getPath(), "2026", out.getPath()));
        service.stop();
        // With the service stopped, the upload still returns normally and marks each line false
        // instead of throwing.
        BSocket.saveDataToWebStream(txt.getPath(), "2026", out2.getPath());
        List<String> lines = Files.readAllLines(out.toPath());
        // Each output line is the input line, a bar and the service's answer; the stub rejects a
        // line that lacks seven fields.
        assertEquals(record(0) + "|true", lines.get(0));
        assertEquals("linea sin formato|false", lines.get(1));
        // A trailing summary line carries a timestamp in the dd/MM/yyyy HH:mm:ss form that
        // getLogDateTime produces.
        assertTrue(lines.get(2).matches("@ \\|\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\|2\\|1\\|"));
        lines = Files.readAllLines(out2.toPath());
        assertEquals(record(0) + "|false", lines.get(0));
        assertEquals("linea sin formato|false", lines.get(1));
    }

    @Test
    public void version() {
        assertEquals("Nexo E&P Buffer v1.60", App.getVersionString());
        assertEquals(160, new App().getIntVersion());
    }
}
