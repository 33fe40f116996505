/*
 * Serves host requests given as JSON strings. process reads "method" and dispatches to key info,
 * module version, XML signing, key info by file and password, or file path. Any other method name
 * falls through to CMS-style data signing. Signing builds a KeyLoader from keyType and a password,
 * asking the GUI when the request has none. It then signs, and for data signing verifies the
 * result, before wrapping it in a Response coded "200" or "500". processError maps each failure to
 * a code from ErrorResponses. The four setters must run before process, which the activator does
 * at start.
 */
package kz.synevik.ncamodule.osgi.services;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.provider.utils.XMLUtil;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.synevik.ncamodule.core.ProviderManager;
import kz.synevik.ncamodule.core.exceptions.CRLVerificationException;
import kz.synevik.ncamodule.core.exceptions.DownloadCertificateException;
import kz.synevik.ncamodule.core.exceptions.KeyLoadException;
import kz.synevik.ncamodule.core.exceptions.UnknownCaException;
import kz.synevik.ncamodule.core.exceptions.UnknownOcspAddressException;
import kz.synevik.ncamodule.core.exceptions.UnknownTspAddressException;
import kz.synevik.ncamodule.core.exceptions.WrongPasswordException;
import kz.synevik.ncamodule.core.exceptions.certificates.IssuerCertificateNotFoundException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateForAuthenticationException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateNoHavePermissionsForSignException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificatePermissionException;
import kz.synevik.ncamodule.core.exceptions.verification.CertificateStatusException;
import kz.synevik.ncamodule.core.exceptions.verification.TimeStampValidationException;
import kz.synevik.ncamodule.core.generators.DefaultSignatureGenerator;
import kz.synevik.ncamodule.core.generators.SignatureGenerator;
import kz.synevik.ncamodule.core.keys.FileKeyLoader;
import kz.synevik.ncamodule.core.keys.KeyLoader;
import kz.synevik.ncamodule.core.keys.TokenKeyLoader;
import kz.synevik.ncamodule.core.utils.CertificatePolicy;
import kz.synevik.ncamodule.core.verificators.DefaultSignVerification;
import kz.synevik.ncamodule.knca.CommonUtils;
import kz.synevik.ncamodule.knca.KeyInfoUtil;
import kz.synevik.ncamodule.knca.types.KeyInfo;
import kz.synevik.ncamodule.osgi.ErrorResponses;
import kz.synevik.ncamodule.osgi.exceptions.AbortException;
import kz.synevik.ncamodule.osgi.responses.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.Version;
import org.osgi.service.log.LogService;

public class SignModuleService implements ModuleService {

	/**
	 * Stays null until the activator finds a LogService; log checks for this.
	 */
	private LogService logService;
	private GuiService guiService;
	private Version version;
	private CommonUtils commonUtils;

	@Override
	public String process(String jsonString, String headers) {
		log(LogService.LOG_INFO, "Start process", null);
		// A string that is not valid JSON, or a missing "method", makes org.json throw
		// JSONException out of process itself, not a "500" response.
		JSONObject requestJSON = new JSONObject(jsonString);
		String method = requestJSON.getString("method");
		JSONArray args = requestJSON.optJSONArray("args");
		log(LogService.LOG_INFO, "Method: " + method, null);

		// This branch reads args[0] as the storage name, so it needs an "args" array; its
		// CommonUtils result is returned as is, without a Response wrapper.
		if ("getKeyInfo".equals(method)) {
			String storageName = args.getString(0);
			return commonUtils.getKeyInfo(storageName);
		} else if ("getModuleVersion".equals(method)) {
			return getModuleVersion();
		} else if ("signXml".equals(method)) {
			return signXml(requestJSON);
		} else if ("getKeyInfoByFilePathAndPassword".equals(method)) {
			return getKeyInfoByFilePathAndPassword(requestJSON);
		} else if ("getFilePath".equals(method)) {
			return commonUtils.getFilePath();
		} else {
			// Every unrecognised method name, including a misspelt one, ends up here as a
			// data-signing request.
			return sign(requestJSON);
		}
	}

	/**
	 * The response starts at "500" and becomes "200" only after the key info loads. filePath and
	 * password are read before the try block, so if either is missing, JSONException leaves
	 * process instead of producing an error response.
	 */
	private String getKeyInfoByFilePathAndPassword(JSONObject request) {
		Response<KeyInfo> response = new Response<>("500");
		String filePath = request.getString("filePath");
		String password = request.getString("password");
		try {
			KeyInfo keyInfo = KeyInfoUtil.getKeyInfo(filePath, password);
			response.setCode("200");
			response.setResponseObject(keyInfo);
		} catch (Exception e) {
			log(LogService.LOG_ERROR, e.getMessage(), null);
			processError(e, response);
		}
		// JSONObject.wrap builds a JSON object from the Response bean's getters, giving the code,
		// message, params and result.
		return JSONObject.wrap(response).toString();
	}

	private String sign(JSONObject requestJSON) {
		Response<String> response = new Response<>("500");
		try {
			// The key loader is built first, so the password dialog can open before the other
			// arguments are checked.
			KeyLoader keyLoader = createKeyLoader(requestJSON);
			String filesNames = validateStringArgument(requestJSON, "filesNames");
			byte[] dataForSign = validateBase64Argument(requestJSON, "dataForSign");
			// Permission checks are skipped only when the field is present and true; an absent
			// field means they run.
			boolean skipCheckPermissions = requestJSON.has("skipCheckPermissions")
					&& requestJSON.getBoolean("skipCheckPermissions");
			// With allowNullable true, an absent "policies" gives null, which leaves the
			// verifier's own policy setting untouched.
			List<String> policies = validateArrayArgument(requestJSON, "policies", true);
			String sign = makeSignature(keyLoader, filesNames, dataForSign);
			log(LogService.LOG_INFO, "Success signing.", null);
			Thread.sleep(200);
			try {
				// The new signature is verified against the same input bytes. On failure it is
				// logged and the exception is rethrown, so the caller gets a "500" error and never
				// the signature.
				verifySignature(sign, dataForSign, skipCheckPermissions, policies);
			} catch (Exception verifyException) {
				log(LogService.LOG_ERROR, sign, null);
				throw verifyException;
			}
			response.setCode("200");
			response.setResponseObject(sign);
		} catch (Exception e) {
			processError(e, response);
		}
		return JSONObject.wrap(response).toString();
	}

	@SuppressWarnings("rawtypes")
	private void processError(Exception e, Response response) {
		log(LogService.LOG_ERROR, "Could not process.", e);
		if (e instanceof AbortException) {
			// Cancellation is reported as this literal rather than through an ErrorResponses
			// constant.
			response.setMessage("action.cancelled");
		} else if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
			response.setMessage("FILE_NOT_FOUND");
		} else if (e instanceof CertificateStatusException) {
			if (e.getMessage().equals(CertificateStatusException.CERTIFICATE_REVOKED_MESSAGE)) {
				response.setMessage(ErrorResponses.CERTIFICATE_REVOKED);
			}
			if (e.getMessage().equals(CertificateStatusException.CERTIFICATE_UNKNOWN_MESSAGE)) {
				response.setMessage(ErrorResponses.CERTIFICATE_UNKNOWN);
			}
		} else if (e instanceof WrongPasswordException) {
			response.setMessage(ErrorResponses.WRONG_PASSWORD);
		} else if (e instanceof CertificateExpiredException) {
			response.setMessage(ErrorResponses.CERTIFICATE_EXPIRED);
		} else if (e instanceof CertificateNotYetValidException) {
			response.setMessage(ErrorResponses.CERTIFICATE_NOT_YET_VALID);
		} else if (e instanceof CertificateForAuthenticationException) {
			response.setMessage(ErrorResponses.CERTIFICATE_FOR_AUTHENTICATION);
		} else if (e instanceof CertificateNoHavePermissionsForSignException) {
			response.setMessage(ErrorResponses.CERTIFICATE_NO_HAVE_PERM_FOR_SIGN);
		} else if (e instanceof UnknownTspAddressException) {
			response.setMessage(ErrorResponses.UNKNOWN_TSP_ADDRESS);
			// The address the exception reports is passed to the client as the "address"
			// parameter.
			response.addParam("address", ((UnknownTspAddressException) e).getTspAddress());
		} else if (e instanceof UnknownOcspAddressException) {
			response.setMessage(ErrorResponses.UNKNOWN_OCSP_ADDRESS);
			response.addParam("address", ((UnknownOcspAddressException) e).getOcspAddress());
		} else if (e instanceof UnknownCaException || e instanceof IssuerCertificateNotFoundException) {
			response.setMessage(ErrorResponses.UNKNOWN_CA);
		} else if (e instanceof DownloadCertificateException) {
			response.setMessage(ErrorResponses.DOWNLOAD_CERTIFICATE_EXCEPTION);
			response.addParam("address", ((DownloadCertificateException) e).getCertificateAddress());
		} else if (e instanceof TimeStampValidationException) {
			response.setMessage(ErrorResponses.TSP_NOT_VALID);
		} else if (e instanceof CRLVerificationException) {
			response.setMessage(ErrorResponses.CRL_VERIFICATION_FAILED);
		} else if (e.getCause() != null && e.getCause() instanceof UnknownTspAddressException) {
			response.setMessage(ErrorResponses.UNKNOWN_TSP_ADDRESS);
			response.addParam("address", ((UnknownTspAddressException) e.getCause()).getTspAddress());
		} else if (e instanceof CertificatePermissionException) {
			response.setMessage(ErrorResponses.CERTIFICATE_NO_HAVE_PERM);
		} else {
			response.setMessage(e.getMessage());
		}
	}

	/**
	 * An empty permission list means no key-usage permission is required. A non-null policy list
	 * limits the certificate policies accepted. The signature string is Base64-decoded before
	 * verification, so makeSignature must return Base64.
	 */
	private void verifySignature(String sign, byte[] dataForSign, boolean skipCheckPermissions,
			List<String> policies) throws Exception {
		DefaultSignVerification signVerification = new DefaultSignVerification();
		if (skipCheckPermissions) {
			signVerification.setPermissionsForCheck(new ArrayList<>());
		}
		if (policies != null) {
			signVerification.setAllowedCertificatePolicies(convertStringsToPolicies(policies));
		}
		signVerification.verify(Base64.getDecoder().decode(sign), dataForSign);
	}

	private List<CertificatePolicy> convertStringsToPolicies(List<String> policies) {
		// Each name is passed to CertificatePolicy.valueOf. If it throws for a name, that
		// exception reaches processError through sign.
		return policies.stream().map(CertificatePolicy::valueOf).collect(Collectors.toList());
	}

	private String makeSignature(KeyLoader keyLoader, String filesNames, byte[] dataForSign) throws Exception {
		// The filesNames argument goes to the generator's constructor, and only the key loader and
		// data are passed to sign.
		SignatureGenerator generator = new DefaultSignatureGenerator(filesNames);
		return generator.sign(keyLoader, dataForSign);
	}

	private byte[] validateBase64Argument(JSONObject requestJSON, String fieldName) throws Exception {
		// getString throws when the field is missing, so the null test never sees a missing key;
		// an empty string is rejected here. The basic Base64 decoder is used. For example, "aGk="
		// decodes to 2 bytes, while "@@" fails and yields the fixed format message instead of the
		// decoder's own.
		String fieldAsString = requestJSON.getString(fieldName);
		if (fieldAsString == null || fieldAsString.length() == 0) {
			throw new Exception("\"" + fieldName + "\" argument could not be empty or NULL!");
		}
		try {
			return Base64.getDecoder().decode(fieldAsString);
		} catch (Exception formatException) {
			throw new Exception("\"" + fieldName + "\" argument should use BASE64 format!");
		}
	}

	private String validateStringArgument(JSONObject requestJSON, String fieldName) throws Exception {
		String field = requestJSON.getString(fieldName);
		// Only the empty string is rejected; a whitespace-only value passes.
		if (field == null || field.length() == 0) {
			throw new Exception("\"" + fieldName + "\" argument could not be empty or NULL!");
		}
		return field;
	}

	private List<String> validateArrayArgument(JSONObject requestJSON, String fieldName, boolean allowNullable) {
		// An absent field gives null when allowNullable is set, otherwise an empty list. A present
		// array is copied element by element.
		if (!requestJSON.has(fieldName)) {
			return allowNullable ? null : new ArrayList<>();
		}
		List<String> elements = new ArrayList<>();
		JSONArray array = requestJSON.getJSONArray(fieldName);
		for (int i = 0; i < array.length(); i++) {
			elements.add(array.getString(i));
		}
		return elements;
	}

	/**
	 * keyType must be present. A password that is absent, empty or only whitespace triggers the
	 * GUI dialog. keyType is checked only after the password step, so an unsupported type still
	 * prompts first. "file" reads the whole key file into memory, and a missing file becomes
	 * FILE_NOT_FOUND through processError. "token" uses tokenName. Any other value throws a
	 * RuntimeException whose message the client receives.
	 */
	private KeyLoader createKeyLoader(JSONObject request) throws IOException, NoSuchProviderException,
			KeyLoadException, WrongPasswordException, AbortException {
		String keyType = request.getString("keyType");
		String password = null;
		if (request.has("password")) {
			password = request.getString("password");
		}
		
		// Without a password in the request, ask the user for it; null means the dialog was cancelled
		if (password == null || password.trim().isEmpty()) {
			password = guiService.openSignDataDialog();
		}
		
		// A null password here can only come from the dialog, meaning the user cancelled.
		if (password == null) {
			throw new AbortException();
		}

		if (keyType.equals("file")) {
			String filePath = request.getString("filePath");
			byte[] file = Files.readAllBytes(Paths.get(filePath));
			return new FileKeyLoader(file, password);
		}

		if (keyType.equals("token")) {
			String tokenName = request.getString("tokenName");
			return new TokenKeyLoader(tokenName, password);
		}

		throw new RuntimeException("KeyType: \"" + keyType + "\" is not allowed! Required \"file\" or \"token\".");
	}

	/**
	 * Always answers "200"; version must already have been set by setModuleVersion.
	 */
	private String getModuleVersion() {
		Response<String> response = new Response<>("200");
		response.setResponseObject(version.toString());
		return JSONObject.wrap(response).toString();
	}

	/**
	 * Unlike sign, the XML path runs no verification after signing. The signing entity holds the
	 * loaded private key and a single-element chain with just its certificate.
	 */
	private String signXml(JSONObject requestJSON) {
		Response<String> response = new Response<>("500");
		try {
			KeyLoader keyLoader = createKeyLoader(requestJSON);
			String xml = validateStringArgument(requestJSON, "xml");
			SigningEntity signingEntity = new SigningEntity(keyLoader.getPrivateKey(),
					Collections.singletonList(keyLoader.getCertificate()));
			// Uses the provider that getNCALayerService stored in ProviderManager.
			String sign = XMLUtil.createXmlSignature(signingEntity, xml, ProviderManager.getProvider());
			log(LogService.LOG_INFO, "Success signing.", null);
			Thread.sleep(200);
			response.setCode("200");
			response.setResponseObject(sign);
		} catch (Exception e) {
			processError(e, response);
		}
		return JSONObject.wrap(response).toString();
	}

	// Until the host registers a LogService (the activator waits for it), nothing is logged
	private void log(int level, String message, Exception exception) {
		if (logService != null) {
			logService.log(level, message, exception);
		}
	}

	/**
	 * Called by the activator, possibly with null from its listener path.
	 */
	public void setLogService(LogService logService) {
		this.logService = logService;
	}

	public void setGuiService(GuiService guiService) {
		this.guiService = guiService;
	}

	public void setCommonUtils(CommonUtils commonUtils) {
		this.commonUtils = commonUtils;
	}

	public void setModuleVersion(Version version) {
		this.version = version;
	}

}
