/*
 * Fills a template's formatters from a request context and writes the result to the context's
 * output. load or loadFile must run before run, since both set the content bytes that run reads.
 * run sends workbook paths through fillWorkbook and any other path through fill as UTF-8 text.
 * fillWorkbook copies each zip entry unchanged, except the shared-strings part, whose cell texts
 * are unescaped, filled and escaped again.
 */
package AltaVia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A template: text whose [formatters] are filled from the context and written to its output. An Excel
 * workbook (.xlsx, .xltx) is a template too: the [formatters] in its cell texts are filled.
 */
public class TemplateReader extends DataReader
{
	/**
	 * Group 1 is the opening <t> tag with any attributes, group 2 its plain text (no nested
	 * markup), group 3 the closing tag.
	 */
	private static final Pattern CELL_TEXT = Pattern.compile("(<t[^>]*>)([^<]*)(</t>)");

	private final String path;
	private final String workingDir;
	private byte[] content;

	public TemplateReader(String path, String wd)
	{
		this.path = path;
		this.workingDir = wd;
	}

	public void load(InputStream in) throws MetadataException
	{
		try {
			content = in.readAllBytes();
		} catch (IOException e) {
			throw new ScriptException("rsb:template", "The template " + path + " cannot be read: " + StringUtils.getMessage(e), null);
		}
	}

	public void loadFile() throws MetadataException
	{
		File file = new File(path);
		// A relative path is resolved against the working directory when one is set, otherwise
		// against the process's current directory.
		if (!file.isAbsolute() && workingDir != null)
			file = new File(workingDir, path);
		try {
			content = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new ScriptException("rsb:template", "The template " + path + " cannot be read: " + StringUtils.getMessage(e), null);
		}
	}

	@Override
	public ScriptRoot getScript()
	{
		return null;
	}

	@Override
	public void run(RequestContext context) throws MetadataException
	{
		try {
			// The extension check is case-sensitive, so "Book.XLSX" is filled as plain text.
			if (path.endsWith(".xlsx") || path.endsWith(".xltx"))
				fillWorkbook(context, context.output);
			else
				context.output.write(fill(context, new String(content, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw ExceptionFactory.wrap(e);
		}
	}

	private static String fill(RequestContext context, String text) throws MetadataException
	{
		return new FormatTemplateParser(text, null).evaluate(context);
	}

	private void fillWorkbook(RequestContext context, OutputStream out) throws IOException, MetadataException
	{
		ZipOutputStream zip = new ZipOutputStream(out);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(content))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				byte[] data = in.readAllBytes();
				if (entry.getName().equals("xl/sharedStrings.xml")) {
					Matcher m = CELL_TEXT.matcher(new String(data, StandardCharsets.UTF_8));
					StringBuilder xml = new StringBuilder();
					while (m.find()) {
						// XML entities are undone so the formatters see literal text, with &amp;
						// undone last so "&amp;lt;" becomes "&lt;", not "<".
						String value = fill(context, m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
						// A null result gives an empty cell. The & is escaped first so the escapes
						// added after it are not doubled.
						value = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
						// quoteReplacement stops a $ or \ in a filled value from being read as a
						// group reference.
						m.appendReplacement(xml, Matcher.quoteReplacement(m.group(1) + value + m.group(3)));
					}
					data = m.appendTail(xml).toString().getBytes(StandardCharsets.UTF_8);
				}
				// A fresh entry with only the name lets the sizes and checksum of a changed part
				// be computed again.
				zip.putNextEntry(new ZipEntry(entry.getName()));
				zip.write(data);
				zip.closeEntry();
			}
		}
		// finish writes the zip directory but leaves the context's output stream open.
		zip.finish();
	}
}
