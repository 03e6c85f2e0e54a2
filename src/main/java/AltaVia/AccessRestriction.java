/*
 * Decides whether a script may run for the current request. The script-element constructor turns
 * attributes into expression parsers and picks mode 1 when the element has children, otherwise
 * mode 0, a bare check that must sit at the top of the script; attachTo links a following
 * ElseBranch as the delegate. process runs the children or the delegate in mode 1 and throws in
 * mode 0 when isAllowed refuses. isAllowed filters by HTTP method, checks users, roles and tokens
 * locally, then asks the configured authorize and authenticate operations, keeping their DATA and
 * INFO for the getters.
 */
package AltaVia;

import java.util.Enumeration;
import java.util.Vector;

/** 
 * This class is used to restrict access to some requests or pages.
 */
public class AccessRestriction implements Attachable, ExecutableStatement {
	
	/**
	 * Maps the four accepted tag names to one alias; resolve picks the one the element uses, and
	 * that name prefixes every ScriptException this class throws.
	 */
	static final KeywordAliases restrictKeys = new KeywordAliases("restrict", "rsb:restrict", "api:restrict", "arc:restrict");
	
	/**
	 * Stays null when built through the name-based constructor, so getRestrictionName then returns
	 * null.
	 */
	private String restrictionName = null;
    
	/**
	 * Each expression is null when its attribute is absent: a null user or role expression skips
	 * that check, and a null method expression lets every HTTP method through.
	 */
	private FormatTemplateParser roleExpr = null;
    
	private FormatTemplateParser userExpr = null;

    private FormatTemplateParser authTokenExpr = null;
    
	private FormatTemplateParser authSchemeExpr = null;
	
	private FormatTemplateParser methodExpr = null;
	
	/**
	 * Becomes false only when the visibility attribute equals "local", ignoring case.
	 */
	public boolean visible = true;
  
	/**
	 * Set only by the script-element constructor; process in mode 1 and attachTo read its
	 * children.
	 */
	private ScriptElement element;
	/**
	 * Set by attachTo to a following ElseBranch; process runs it in mode 1 when access is denied,
	 * and nothing runs while it stays null.
	 */
	private ExecutableStatement delegate;

	/**
	 * 0 = simple test (no child statements), 1 = the child statements are run when access is allowed.
	 */
	public int mode=0;

	/**
	 * Both hold DATA and INFO from the first row of the last authorize or authenticate call that
	 * returned rows; they stay empty strings until then and keep their values when a later call
	 * returns no rows.
	 */
	private String returnedData = "";
	private String returnedInfo = "";
	/**
	 * Resource path sent to the authorize operation after isAllowed strips the home folder prefix;
	 * it starts as the script document path and setBasePath can replace it.
	 */
	private String basePath=null;
    
    /**
     * Constructs an instance from a script element.
     *  
     * The restriction is configured through the 'user', 'role', 'authToken', 'visibility',
     * 'authScheme' and 'method' attributes.
	 * @throws ScriptException 
     */
    public AccessRestriction(ScriptElement element) throws ScriptException {
    	this.element = element;
    	this.restrictionName = restrictKeys.resolve(this.element);
    	this.basePath = this.element.document.path;
    	
     	delegate = null;
    	// Any child element switches to mode 1, where the children become the guarded body; an
    	// element without children is a bare check.
    	Vector vDelegate = this.element.getChildren();
		if (vDelegate  != null && vDelegate.size() > 0) {
			mode=1;
		}
		
		if (mode == 0) {
			// Without child statements this is a simple test, which is only allowed at the top of the script.
			Validator.validate(element.getContext());
			// The context handler must be the ScriptRoot, so a bare check nested inside another
			// statement fails at construction rather than at run time.
			if (!(element.getContext().handler instanceof ScriptRoot)) {
				throw new ScriptException(this.getRestrictionName(), this.getRestrictionName()
						+ " can only appear at the top of the script.", element);
			}
		}
		int attributeCount = 0;
		// Attribute names are compared ignoring case; any name starting with "user", such as
		// "user" or "users", sets the user expression, a repeated attribute replaces the earlier
		// parser, and an unknown name aborts construction with a ScriptException.
		for (Enumeration en = element.attributes.elements(); en.hasMoreElements(); ) {
			ScriptAttribute attribute = (ScriptAttribute)en.nextElement();
			String sName = attribute.getName();
			String sRawValue = attribute.getValue();
			
			if (sName.toLowerCase().startsWith("user")) {
				userExpr = new FormatTemplateParser(sRawValue, this.element);
			} else if (sName.equalsIgnoreCase("role")) {
				roleExpr = new FormatTemplateParser(sRawValue, this.element);
			} else if (sName.equalsIgnoreCase("authtoken")) {
				authTokenExpr = new FormatTemplateParser(sRawValue, this.element);
			} else if (sName.equalsIgnoreCase("visibility")) {
				visible = !sRawValue.equalsIgnoreCase("local");
			} else if (sName.equalsIgnoreCase("authscheme")) {
				authSchemeExpr = new FormatTemplateParser(sRawValue, this.element);
			} else if (sName.equalsIgnoreCase("method")) {
				methodExpr = new FormatTemplateParser(sRawValue, this.element);
			} else {
				throw new ScriptException(this.getRestrictionName(), "Unknown attribute " + sName + ".", element);
			}
			attributeCount++;
		}
	}
  
	/**
	 * Builds a mode 0 restriction without a script element: null or empty names leave their
	 * expression null, and the parsers receive no element.
	 */
	public AccessRestriction(String sUserName, String sRoleName, String basePath) throws ScriptException {
		if (!StringUtils.isNullOrEmpty(sUserName)) {
			userExpr = new FormatTemplateParser(sUserName, null);
        } 
        if (!StringUtils.isNullOrEmpty(sRoleName)) {
        	roleExpr = new FormatTemplateParser(sRoleName, null);
        }
        this.basePath = basePath;
     }
  
    @Override
    public void process(RequestContext context) throws MetadataException {
    	// In mode 1 a denial is silent: the body is skipped and only the delegate, if any, runs;
    	// in mode 0 a denial becomes an "Access denied." ScriptException after isAllowed has set
    	// the header and status when a request segment exists.
    	if (mode==1) {
			if (isAllowed(context)) {
				// Children run in document order with the same context; a child whose handler is
				// null is skipped, and every non-null handler must be an ExecutableStatement or
				// the cast fails.
				for (Enumeration en = this.element.getChildren().elements(); en.hasMoreElements(); ) {
					ExecutableStatement s = (ExecutableStatement) ((ScriptElement) en.nextElement()).handler;
					if (s != null)
						s.process(context);
				}
			}
			else {
				if (null != delegate)
					delegate.process(context);
			}
		} 
		else if (!isAllowed(context))
			throw new ScriptException(getRestrictionName(), "Access denied.", element);
	}

	/**
	 * Checks the method, user, role and token restrictions and, if none of them allows access,
	 * asks the authorization and authentication operations.
	 * When access is denied outside of delegation mode, the WWW-Authenticate header and a 401 or 403 status are set.
	 * 
	 * @param context
	 * @return true when access is allowed
	 * @throws MetadataException
	 */
    public boolean isAllowed(RequestContext context) throws MetadataException {
        boolean allowed = false;
                
        // Without a current request segment the method comes from the input row attribute
        // "data:httpmethod", and every segment-based token, user and header step below is skipped.
        RequestSegment dSegment = RequestSegments.current();
        
        String method = dSegment == null ?
        	context.getInputRow().getAttribute("data:httpmethod") : 
        	dSegment.getRequest().getMethod();
        // Method entries are matched ignoring case, and "*" matches any method; a list holding GET
        // and POST lets "post" through. If nothing matches, including a list that splits into no
        // entries, the method returns false at once, before any user check, header or status code.
        String methods = methodExpr == null ? 
        	null : methodExpr.evaluate(context);
        boolean methodAllowed = null == methods;
        if (null != methods) {
	        String[] aMethod = StringUtils.split(methods, true, new char[] {}, true, true);
	        if (aMethod != null && aMethod.length > 0) {
	            for (int i=0; !methodAllowed && i < aMethod.length; i++) {
	            	methodAllowed = StringUtils.isEqual("*", aMethod[i]) || StringUtils.equalsIgnoreCase(method, aMethod[i]);
	            }
	        }
	        if (! methodAllowed)
	            return false;
        }

        String userName = userExpr == null ? null : userExpr.evaluate(context);
        String roleName = roleExpr == null ? null : roleExpr.evaluate(context);
		// All three are evaluated on each call, so their values can depend on the current context.
		String[] aRole = splitNames(roleName);
        String[] authToken = authTokenExpr == null ? null : StringUtils.split(authTokenExpr.evaluate(context), true, new char[] {}, true, true);
        
        // The token is taken from the query parameters, the path parameter or an '@' path segment.
        String currentUser=null;
        // Lookup order is the TOKEN_PARAM, LOGIN_PARAM and PASSWORD_PARAM query parameters, then
        // the "@"+TOKEN path parameter, then the first '@' segment, and last the token in the
        // context state; hasUrlToken records a token carried in the URI path and is passed to the
        // authenticate operation.
        String urlToken=null;
        boolean hasUrlToken=false;
        if (dSegment != null) {
        	currentUser = dSegment.getUserName();
        	urlToken = dSegment.getRequest().getParameter(AuthKeys.TOKEN_PARAM);
        	if (urlToken == null)
        		urlToken = dSegment.getRequest().getParameter(AuthKeys.LOGIN_PARAM);
        	if (urlToken == null)
        		urlToken = dSegment.getRequest().getParameter(AuthKeys.PASSWORD_PARAM);
        	if (urlToken == null) {
        		urlToken = dSegment.getRequest().getPathParameter("@" + AuthKeys.TOKEN);
        		hasUrlToken = dSegment.getRequest().getRequestUri().indexOf("@" + AuthKeys.TOKEN) > 0;
        	}
        	if (urlToken == null) {
        		urlToken = findAtSegment(dSegment);
        		if (urlToken != null)
        			hasUrlToken = true;
        	}
        }
        
    	if (urlToken == null)
    		urlToken = context.state.authToken;
        String tokenToValidate = urlToken;
		
        // A user check runs only when the segment reports a user name; the required user
        // expression may list several names, split by splitNames.
        if (userName != null && !StringUtils.isNullOrEmpty(currentUser)) {
            allowed = StringUtils.contains(splitNames(userName), currentUser, false);
        }
        // currentUser is only assigned from the segment, so dSegment is non-null here; the first
        // role the segment says the user holds grants access.
        if (aRole != null && !allowed && !StringUtils.isNullOrEmpty(currentUser)) {
            for (int i=0; i<aRole.length; i++) {
				if (dSegment.isUserInRole(aRole[i])) {
					allowed = true;
					break;
				}
            }
        }
        // Tokens are compared with equals, so case matters; the first listed token equal to the
        // request token grants access.
        if (authToken != null && !allowed && !StringUtils.isNullOrEmpty(tokenToValidate)) {
        	for (int i=0; i<authToken.length; i++) {
        		if (tokenToValidate.equals(authToken[i])) {
        			allowed = true;
        			break;
        		}
        	}
        }
        
        if (! allowed) {
        	// The operation calls run on a child context whose state is a ContextStates.copy of
        	// the caller's with its reader set to null, so they do not use the caller's reader.
        	RequestContext cloneContext = context.createChild(context.getRowHandler(), context.output, context.getErrorOutput());
	        cloneContext.state = ContextStates.copy(context.state);
	        cloneContext.state.reader = null;
	        ScriptDriver driver = new ContextDriver(cloneContext);
	
			String sCurrentFolderPath = StringUtils.normalize(this.basePath);

			// The home folder part is removed from the current folder path.
			String homeFolderPath = StringUtils.normalize(context.state.homePath);
			// After normalizing, a home of "/app" and a base of "/app/api/orders.rsb" give the
			// resource path "/api/orders.rsb"; when both are equal, the length test keeps the full
			// path.
			if (sCurrentFolderPath.indexOf(homeFolderPath) != -1 && homeFolderPath.length() < sCurrentFolderPath.length()) {
				// Strip off left side
				sCurrentFolderPath = sCurrentFolderPath.substring(homeFolderPath.length());
			}
			
			// First stage: the authorize operation, with IS_DOMAIN "true", runs only when its name
			// is configured and the request already has a user; it receives the token and the
			// required user and role, with an empty PATH.
			if (!StringUtils.isNullOrEmpty(AuthOperations.AUTHORIZE) && !StringUtils.isNullOrEmpty(currentUser)) {
				ColumnProperties conds = driver.newItem( );
				conds.set(AuthKeys.USER, currentUser);
				conds.set(AuthKeys.PATH, "");
		        
		        if (dSegment !=null) {
		        	conds.set(AuthKeys.HTTP_METHOD, method);
		        	conds.set(AuthKeys.REQUEST_PATH, dSegment.getRequest().getPath());
		        } else {
		        	conds.set(AuthKeys.HTTP_METHOD, method);
		        }
		        conds.set(AuthKeys.RESOURCE_PATH, sCurrentFolderPath);
		        conds.set(AuthKeys.TOKEN, tokenToValidate);
				conds.set(AuthKeys.REQUIRED_USER, userName);
				conds.set(AuthKeys.REQUIRED_ROLE, roleName);
				conds.set(AuthKeys.IS_DOMAIN, "true");
				
				ColumnProperties[] result = driver.call(AuthOperations.AUTHORIZE, conds, driver.getOutput());
				
		        // Only the first result row counts; ALLOWED must equal "true" ignoring case, and
		        // DATA and INFO are kept even when access is refused.
		        if (result != null && result.length > 0) {
		            ColumnProperties r = result[0];
	            	String sAllowed = r.get(AuthKeys.ALLOWED);
		            returnedData = r.get(AuthKeys.DATA);
		            returnedInfo = r.get(AuthKeys.INFO);
		
		            if (sAllowed != null && sAllowed.equalsIgnoreCase("true")) {
		                allowed = true;
		            }
		        }
		        
		        // A user refused here counts as unknown from now on, so the next stage takes the
		        // user from the Authorization header, and a final denial reports 401 unless
		        // authentication supplies a user again.
		        if (!allowed) {
		        	// then set the name back to null
		        	currentUser = null;
		        }
			}
			
			// Second stage: authenticate, then authorize again with IS_DOMAIN "false"; only that
			// authorize answer can grant access, since a successful authentication only sets the
			// user name.
			if (! allowed) {
	        	String sToken = "";
	        	String authorizationScheme = "";
	        	
	        	String unauthorizedUserName = currentUser;
		        if (dSegment != null) {
		        	// The Authorization header is split at spaces and needs at least two parts.
		        	// For Basic the decoded text is split at its first ':', so "user1:secret"
		        	// gives user "user1" and password "secret", and text without ':' is all user
		        	// name; for Bearer the second part is the password and the user is empty;
		        	// other schemes keep the scheme with an empty password.
		        	String unauthorizedAuthHeader = context.getItem("_httpheaders").getAttribute("Authorization");
		            if (unauthorizedAuthHeader != null && unauthorizedAuthHeader.length() > 0) {
		            	String[] unauthorizedAuthHeaderParts = unauthorizedAuthHeader.split(" ");
		            	if (unauthorizedAuthHeaderParts.length > 1) {
		            		authorizationScheme = unauthorizedAuthHeaderParts[0];
		            		String sUnauthToken = unauthorizedAuthHeaderParts[1];
		            		if (authorizationScheme.toLowerCase().equals("basic")) {
		            			String userAndPassword = StringUtils.decodeBase64(sUnauthToken);
		            			int iPasswordSeparatorIndex = userAndPassword.indexOf(':');
		            			if (iPasswordSeparatorIndex >= 0) {
		            				sToken = userAndPassword.substring(iPasswordSeparatorIndex + 1);
		            				unauthorizedUserName = userAndPassword.substring(0, iPasswordSeparatorIndex);
		            			} else {
		            				unauthorizedUserName = userAndPassword;
		            			}
		            		} else if (authorizationScheme.toLowerCase().equals("bearer")) {
		            			sToken = sUnauthToken;
		            			unauthorizedUserName = "";
		            		}
		            	}
		            }
		        }
		        
		        // Authentication needs a configured operation name and either a user name or a
		        // token; IS_URL_TOKEN is sent as the text "true" or "false".
		        if ((!StringUtils.isNullOrEmpty(AuthOperations.AUTHENTICATE)) && 
			        	(!StringUtils.isNullOrEmpty(unauthorizedUserName) || !StringUtils.isNullOrEmpty(tokenToValidate)) ) {
					ColumnProperties conds = driver.newItem( );
					conds.set(AuthKeys.USER, unauthorizedUserName);
					conds.set(AuthKeys.PASSWORD, sToken);
					conds.set(AuthKeys.AUTH_SCHEME, authorizationScheme);
					conds.set(AuthKeys.TOKEN, tokenToValidate);
					conds.set(AuthKeys.IS_URL_TOKEN, "" + hasUrlToken);
					
					ColumnProperties[] result = driver.call(AuthOperations.AUTHENTICATE, conds, driver.getOutput());
					
			        if (result != null && result.length > 0) {
			            ColumnProperties r = result[0];
		            	String sAllowed = r.get(AuthKeys.ALLOWED);
			            returnedData = r.get(AuthKeys.DATA);
			            returnedInfo = r.get(AuthKeys.INFO);
			
			            if (sAllowed != null && sAllowed.equalsIgnoreCase("true")) {
			    			// On success the segment user is preferred, but a returned USER that
			    			// differs ignoring case replaces it, and an empty current user takes
			    			// the returned USER directly.
			    			if (dSegment != null)
			    				currentUser = dSegment.getUserName();
			    			
			    			if (StringUtils.isNullOrEmpty(currentUser))
			                	currentUser = r.get(AuthKeys.USER);
 			                else if (!StringUtils.equalsIgnoreCase(currentUser, r.get(AuthKeys.USER)))
 			                	currentUser = r.get(AuthKeys.USER);
			                // Otherwise keep the current user name.
			            }
			        }
		        }
		        // This authorize call also runs with only a token and no user, and it sends no
		        // TOKEN field.
		        if ((!StringUtils.isNullOrEmpty(AuthOperations.AUTHORIZE)) && 
	    			(!StringUtils.isNullOrEmpty(currentUser) || !StringUtils.isNullOrEmpty(tokenToValidate)) ) {
		        	ColumnProperties conds = driver.newItem( );
		            conds.set(AuthKeys.USER, currentUser);
		            conds.set(AuthKeys.PATH, "");
		            
		            if (dSegment !=null) {
		            	conds.set(AuthKeys.HTTP_METHOD, method);
		            	conds.set(AuthKeys.REQUEST_PATH, dSegment.getRequest().getPath());
		            } else {
		            	conds.set(AuthKeys.HTTP_METHOD, method);
		            }
		            
		            conds.set(AuthKeys.RESOURCE_PATH, sCurrentFolderPath);
		            conds.set(AuthKeys.REQUIRED_USER, userName);
		            conds.set(AuthKeys.REQUIRED_ROLE, roleName);
					conds.set(AuthKeys.IS_DOMAIN, "false");
		            
		            ColumnProperties[] result = driver.call(AuthOperations.AUTHORIZE, conds, driver.getOutput());
		            
		            if (result != null && result.length > 0) {
		                ColumnProperties r = result[0];
		            	String sAllowed = r.get(AuthKeys.ALLOWED);
		                returnedData = r.get(AuthKeys.DATA);
		                returnedInfo = r.get(AuthKeys.INFO);
		
		                if (sAllowed != null && sAllowed.equalsIgnoreCase("true")) {
		                    allowed = true;
		                }
		            }
	        	}
          }
        }
        
        // The accepted user name is written to the session stored under the empty key.
        if (allowed && !StringUtils.isNullOrEmpty(currentUser)) {
        	HttpSession session = context.sessions.get("");
        	session.userName = currentUser;
        }
        
        // Headers and status are written only for a denied bare check with a request segment; in
        // mode 1 the else branch handles the denial instead.
        if (mode != 1 && !allowed && dSegment != null) {
        	// Set the WWW-Authenticate header

	        DataRow headers = context.getItem("_httpheaders");
	        String basicRealmName = "Example Service";
	        // The scheme defaults to Basic; the evaluated value is matched ignoring case against
	        // Basic, empty, Negotiate and Digest, and any other value leaves WWW-Authenticate
	        // unset. Basic uses the fixed realm in basicRealmName.
	        String authScheme = authSchemeExpr == null ? "Basic" : authSchemeExpr.evaluate(context);
	        if (StringUtils.equalsIgnoreCase(authScheme, "Basic")) {
	        	headers.setAttribute("WWW-Authenticate", "Basic realm=\"" + basicRealmName + "\"");
	        }
	        if (StringUtils.equalsIgnoreCase(authScheme, "")) {
	        	headers.setAttribute("WWW-Authenticate", "");
	        }
	        if (StringUtils.equalsIgnoreCase(authScheme, "Negotiate")) {
	        	headers.setAttribute("WWW-Authenticate", "Negotiate");
	        }
	        if (StringUtils.equalsIgnoreCase(authScheme, "Digest")) {
	        	headers.setAttribute("WWW-Authenticate", "Digest");
	        }
	        
	        // Set 401 Status code if no proper user name.
	        DataRow responseDescription = context.getItem("_response");
	        // No known user gives 401 Unauthorized and a known but refused user gives 403
	        // Forbidden; the code is both written to the "_response" item and sent on the segment
	        // response.
	        if (StringUtils.isNullOrEmpty(currentUser)) {
	            responseDescription.setAttribute("statuscode", "401");
	            responseDescription.setAttribute("statusdescription", "Unauthorized.");
	        	dSegment.getResponse().sendStatus(401,  "Unauthorized.");
	        } else {
	            responseDescription.setAttribute("statuscode", "403");
	            responseDescription.setAttribute("statusdescription", "Forbidden.");
	        	dSegment.getResponse().sendStatus(403,  "Forbidden.");
	        }
        }
        
        return allowed;
    }

    public String getReturnedData(){
        return returnedData;
    }
    
    public String getReturnedInfo(){
        return returnedInfo;
    }

	/**
	 * Only an ElseBranch element is claimed as a child and kept as the delegate; any other element
	 * is ignored, and a later ElseBranch replaces an earlier one.
	 */
	@Override
	public void attachTo(ScriptElement element) throws ScriptException {
		if (element.handler instanceof ElseBranch) {
			this.element.claimChild(element);
			this.delegate = (ElseBranch)element.handler;
		} 
	}
	
	/** Returns the first path segment after the base path that starts with '@', without the '@'.*/
	public static String findAtSegment(RequestSegment dSegment) {
		// Base path "/api" and full path "/api/orders/@abc/items" leave "/orders/@abc/items",
		// whose segments are "", "orders", "@abc" and "items", so "abc" is returned. A bare "@"
		// segment is skipped, and a remainder of one character or less returns null.
		if (dSegment == null)
			return null;
		String urlAt = null;
		String subPath = dSegment.getRequest().getFullPath().substring(dSegment.getRequest().getBasePath().length());
		if (subPath.length() > 1) {
			String[] search = subPath.split("/");
			
			for (int j=0; j < search.length; j++) {
				if (search[j].startsWith("@") && search[j].length() > 1) {
					urlAt = search[j].substring(1);
					break;
				}
			}
		}
		return urlAt;
	}
	
	/**
	 * Returns null for null or empty input and the plain split when there is no backslash;
	 * otherwise it interleaves two splits of the same text, the plain split at even slots and the
	 * escape-keeping split at odd slots, in an array sized to both lengths together.
	 */
	private static String[] splitNames(String multiNames) {
		if (StringUtils.isNullOrEmpty(multiNames))
			return null;
		String[] escapedAndDelim = StringUtils.split(multiNames, true, new char[] {}, true, true);
		if (multiNames.indexOf('\\')<0)
			return escapedAndDelim;
		
		String[] reversePairs = StringUtils.splitKeepingEscapes(multiNames, true, new char[] {}, true, true, true);
		String[] paired = new String[escapedAndDelim.length+reversePairs.length];
		for (int i=0; i<escapedAndDelim.length && i<reversePairs.length; i++) {
		     paired[i*2] = escapedAndDelim[i];
		     paired[i*2+1] = reversePairs[i];
		}
		
		return paired;
	}

	public String getRestrictionName() {
		return restrictionName;
	}

	/**
	 * Changes the resource path for later isAllowed calls only.
	 */
	public void setBasePath(String path) {
		basePath = path;
	}
}
