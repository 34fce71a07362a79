package com.ralvevio.integration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * A generic servlet for the specific use of invocation of ANT build file from the browser (GET) and uploading some
 * CSV data to a database from an HTML form (POST).
 */
public class ImportServlet extends HttpServlet implements Servlet {

	/** Serial UID. */
	static final long serialVersionUID = 1L;

	/** Location of the ANT build file. */
	private String antFile;

	/**
	 * Just reads the needed parameter from the configuration.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		antFile = config.getInitParameter("ant-file-location");
	}

	/**
	 * Retrieves the request parameters. If the are sufficient to identify the target (ANT file), invokes the
	 * ANT build.
	 * <p>
	 * Request parameters: "redirect" is where to direct the response, "execute" is the ANT target to execute.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if (request.getParameter("execute") == null) {
			throw new ServletException("Target name (execute) for ANT build file not specified in the request.");
		}
		if (request.getParameter("redirect") == null) {
			throw new ServletException("Redirection URL (redirect) not specified in the request.");
		}

		build(request).executeTarget(request.getParameter("execute"));
		response.sendRedirect(request.getParameter("redirect"));
	}

	/**
	 * Retrieves the uploaded CSV file and form parameters, tags every row with a batch id and invokes the ANT build
	 * on the resulting file.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		File sessDir = null;
		try {

			// request parameters
			String tableName = null;
			String execute = null;
			FileItem uploadFile = null;
			String redirect = null;

			// imports directory
			File rootDir = new File("imports");
			if (!rootDir.exists()) {
				rootDir.mkdir();
			}

			// creating the session import directory
			sessDir = new File(rootDir, request.getSession().getId());
			if (!sessDir.exists()) {
				sessDir.mkdir();
			}

			// using Apache commons
			// ... setup
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setSizeThreshold(1024 * 1024);
			factory.setRepository( sessDir );
			ServletFileUpload upload = new ServletFileUpload(factory);
		    upload.setSizeMax(1024 * 1024);

		    // extract CSV content
		    // ... also form's parameters
		    List<FileItem> items = upload.parseRequest(request);
			for ( int i = 0 ; i < items.size() ; i++) {
				FileItem item = items.get(i);
				if ( item.isFormField() && "table".equals(item.getFieldName())) {
					tableName = item.getString();
				} else if ( item.isFormField() && "execute".equals(item.getFieldName())) {
					execute = item.getString();
				} else if ( item.isFormField() && "redirect".equals(item.getFieldName())) {
					redirect = item.getString();
				} else if ( !item.isFormField() ) {
					uploadFile = item;
				}
			}

			// check parameters
			if ( tableName == null ) {
				throw new ServletException("Table name (table) not specified in the request.");
			}
			if ( execute == null ) {
				throw new ServletException("Target name (execute) for ANT build file not specified in the request.");
			}
			if ( uploadFile == null ) {
				throw new ServletException("File has not been uploaded, part of this request.");
			}
			if ( redirect == null ) {
				throw new ServletException("Redirection URL (redirect) not specified in the request.");
			}
			File csvFile = new File(sessDir, tableName + ".csv");
			if ( !sessDir.getCanonicalFile().equals(csvFile.getCanonicalFile().getParentFile()) ) {
				throw new ServletException("Table name (table) is not a valid file name.");
			}


			// append a batch id column to every row
			// unique identifier for each import will be generated
			String batchId = UUID.randomUUID().toString();
			List<String> modLines = new ArrayList<String>();
			try ( BufferedReader br = new BufferedReader(new InputStreamReader(uploadFile.getInputStream())) ) {
				String header = br.readLine();
				modLines.add(header == null ? "BatchImportId" : header + ",BatchImportId");
				for ( String line = br.readLine() ; line != null ; line = br.readLine() ) {
					modLines.add(line + "," + batchId );
				}
			}
			FileUtils.writeLines(csvFile, modLines);
			FileUtils.writeStringToFile(new File(sessDir, "table-ordering.txt"), tableName);

			Project p = build(request);
			p.setUserProperty("BatchImportId", batchId);
			p.setUserProperty("os.csv.id", batchId);
			p.setUserProperty("os.csv.dir", sessDir.getAbsolutePath());
			p.setUserProperty("os.csv.table", tableName);
			p.executeTarget(execute);

			// everything should be ok at this point
			response.sendRedirect(redirect + "?BatchImportId=" + batchId + "&ImportCount=" + (modLines.size() - 1));
		} catch ( Exception ex ) {
			throw new ServletException(ex);
		} finally {
			// delete temp dir
			FileUtils.deleteQuietly(sessDir);
		}
	}

	/**
	 * Builds an ANT project with its target, all the project properties from the HTTP request properties.
	 *
	 * @param request where all the needed parameters and attributes are extracted
	 * @return the project ready to be invoked
	 */
	protected Project build(HttpServletRequest request) {
		File buildFile = new File(antFile);
		Project p = new Project();
		p.setUserProperty("ant.file", buildFile.getAbsolutePath());
		p.init();

		ProjectHelper helper = ProjectHelper.getProjectHelper();
		p.addReference("ant.projectHelper", helper);
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			p.setUserProperty("request." + entry.getKey(), entry.getValue().length > 0 ? entry.getValue()[0] : "");
		}
		p.setUserProperty("os.session", request.getSession().getId());

		helper.parse(p, buildFile);

		return p;
	}
	
}
