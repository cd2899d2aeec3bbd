// Stand-in for the document converter service behind layers.sign.a4-render-url (used by the guest
// converter and the A4 layout of Word files) and the document preview service behind
// layers.preview.url, for tests and local runs only. LibreOffice is not needed: POST
// /pdf?name=<file name> with the file as the body answers a real PDF (A4, Helvetica) holding the
// document's text, read from the OOXML/ODF package (docx paragraphs, xlsx shared strings and cell
// values, pptx slide text, odt paragraphs); POST /thumb?w=<width>&name=<file name> answers a PNG
// of that PDF's first page, <width> pixels wide, drawn with Java's sans-serif font. Layout, images
// and fonts are not reproduced (a spreadsheet's sheet parameter is ignored); characters outside
// Latin-1 print as '?'. A body that is not such a package gets 422.
// Run: java stubs/DocumentConverterStub.java [port]      (default 8097)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

public class DocumentConverterStub {

    private static final Pattern PARA = Pattern.compile("<(w:p|a:p|text:p|text:h|si|c)[ >/].*?</\\1>|<(w:p|a:p)/>", Pattern.DOTALL);
    private static final Pattern TEXT = Pattern.compile("<(?:w:t|a:t|t|v)(?:\\s[^>]*)?>([^<]*)</(?:w:t|a:t|t|v)>|<text:(?:p|h|span)[^>]*>([^<]*)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DocumentConverterStub::handle);
        server.start();
        System.out.println("DocumentConverterStub on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !path.endsWith("/pdf") && !path.endsWith("/thumb")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        List<String> lines;
        try {
            lines = text(body);
        } catch (IOException | RuntimeException e) {
            send(ex, 422, "text/plain", ("cannot read document: " + e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.endsWith("/pdf")) {
            send(ex, 200, "application/pdf", pdf(lines));
            return;
        }
        Matcher w = Pattern.compile("(?:^|&)w=(\\d{1,5})").matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
        send(ex, 200, "image/png", thumb(lines(lines), w.find() ? Math.clamp(Integer.parseInt(w.group(1)), 16, 2480) : 595));
    }

    /** Paragraph texts of the main parts, in part order. */
    private static List<String> text(byte[] bytes) throws IOException {
        TreeMap<String, String> parts = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String n = e.getName();
                if (n.equals("word/document.xml") || n.equals("xl/sharedStrings.xml") || n.matches("xl/worksheets/sheet\\d+\\.xml")
                        || n.matches("ppt/slides/slide\\d+\\.xml") || n.equals("content.xml")) {
                    parts.put(n.replaceAll("(\\d+)", "0000$1").replaceAll("0*(\\d{5})", "$1"),
                            new String(zip.readNBytes(32 * 1024 * 1024), StandardCharsets.UTF_8));
                }
            }
        }
        if (parts.isEmpty()) throw new IOException("not an office package");
        List<String> out = new ArrayList<>();
        for (String xml : parts.values()) {
            Matcher p = PARA.matcher(xml);
            while (p.find()) {
                StringBuilder line = new StringBuilder();
                Matcher t = TEXT.matcher(p.group());
                while (t.find()) line.append(unescape(t.group(1) != null ? t.group(1) : t.group(2)));
                out.add(line.toString());
            }
        }
        return out;
    }

    /** The paragraphs wrapped at 90 characters (one empty line for none). */
    private static List<String> lines(List<String> paragraphs) {
        List<String> lines = new ArrayList<>();
        for (String p : paragraphs) {
            String rest = p;
            do {
                int cut = Math.min(rest.length(), 90);
                if (cut < rest.length()) {
                    int space = rest.lastIndexOf(' ', cut);
                    if (space > 40) cut = space;
                }
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            } while (!rest.isEmpty());
        }
        if (lines.isEmpty()) lines.add("");
        return lines;
    }

    /** The first page as the PDF lays it out (60 lines, 13 pt apart, from 56 pt left and 69 pt down), scaled to the width. */
    private static byte[] thumb(List<String> lines, int width) throws IOException {
        double scale = width / 595.0;
        BufferedImage img = new BufferedImage(width, (int) Math.round(842 * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.scale(scale, scale);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        for (int i = 0; i < Math.min(60, lines.size()); i++) {
            g.drawString(lines.get(i).replace('\t', ' ').replaceAll("[^\\x20-\\xFF]", "?"), 56, 69 + 13 * i);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A plain A4 PDF: 11 pt Helvetica, wrapped at 90 characters, 60 lines a page. */
    private static byte[] pdf(List<String> paragraphs) {
        List<String> lines = lines(paragraphs);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += 60) {
            StringBuilder s = new StringBuilder("BT /F1 11 Tf 13 TL 56 786 Td\n");
            for (String l : lines.subList(i, Math.min(lines.size(), i + 60))) s.append('(').append(pdfText(l)).append(") '\n");
            pages.add(s.append("ET").toString());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = 3 + pages.size() * 2;
        write(out, "%PDF-1.4\n");
        offsets.add(out.size());
        write(out, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + i * 2).append(" 0 R ");
        offsets.add(out.size());
        write(out, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
        offsets.add(out.size());
        write(out, "3 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            byte[] content = pages.get(i).getBytes(StandardCharsets.ISO_8859_1);
            offsets.add(out.size());
            write(out, (4 + i * 2) + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + i * 2) + " 0 R >> endobj\n");
            offsets.add(out.size());
            write(out, (5 + i * 2) + " 0 obj << /Length " + content.length + " >> stream\n");
            out.writeBytes(content);
            write(out, "\nendstream endobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + n + "\n0000000000 65535 f \n");
        for (int off : offsets) x.append(String.format("%010d 00000 n \n", off));
        write(out, x + "trailer << /Size " + n + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String pdfText(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') b.append('\\').append(c);
            else if (c == '\t') b.append(' ');
            else b.append(c < 0x20 || c > 0xFF ? '?' : c);
        }
        return b.toString();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
