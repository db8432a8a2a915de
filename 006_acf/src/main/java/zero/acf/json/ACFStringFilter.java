/*
 * Runs JSON string values through an active content processor when the current request's or
 * response's content type is configured for filtering, and otherwise returns them unchanged.
 * decodeString reads the inbound settings that JsonACFInputStream stores in GlobalContext, and
 * encodeString reads the outbound settings that JsonACFOutputStream stores. Each method filters
 * only when a content type list is found under its key; with no list there, the value passes
 * through as is. A processor failure is logged and rethrown as a RuntimeException.
 */
package zero.acf.json;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.ACFProcessor;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.converters.JsonStringFilter;

public class ACFStringFilter implements JsonStringFilter {

	/** クラス名 */
	private static final String CLASS_NAME = ACFStringFilter.class.getCanonicalName();

	/** ロガー */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");

	/**
	 * Filters an inbound value. The configured list comes from /request/acf/inbound/contentType,
	 * and the content type comes from the request's Content-Type header, with text/html;
	 * charset=utf-8 passed as the default. When ACFUtil.checkContentType rejects the type, no
	 * processor is built and the value is returned untouched.
	 */
	@Override
	public String decodeString(String value) {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "decodeString", new Object[] { value });
		}

		String ret = value;

		// configを取得
		@SuppressWarnings("unchecked")
		ArrayList<String> contentTypesInConfig = (ArrayList<String>)GlobalContext.zget("/request/acf/inbound/contentType");

		// configにCONTENTTYPEが存在すれば、処理をする
		if (null != contentTypesInConfig) {
			// HTTPリクエストからcontentTypeを取得
			String contentType = (String)GlobalContext.zget(
					"/request/headers/in/Content-Type",
					"text/html; charset=utf-8");

			// contentTypeをチェック
			boolean acfRequired = ACFUtil.checkContentType(contentType, contentTypesInConfig);

			// ACFが必要なら
			if (acfRequired) {

				// encodingを取得
				String encoding = ACFUtil.getEncoding(contentType);

				// config（JSONファイル）のパスを取得
				String configFile = (String)GlobalContext.zget("/request/acf/inbound/filterRuleFile");

				// 変換する文字列はvalue
				StringReader reader = new StringReader(value);

				// reader -> writer
				StringWriter sink = new StringWriter();

				try {
					// Active Content処理
					ACFProcessor processor = ACFFactory.getActiveContentProcessor(contentType, configFile);
					// When the processor reports false, ret keeps the original value and whatever
					// the sink holds is dropped.
					boolean processed = processor.process(reader, sink, encoding);

					// 処理が正常にされたら
					if (processed) {
						// 置換する
						ret = sink.toString();
					}
				}

				// ACFException発生
				catch (ACFException e) {

					// ログに記録し
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "decodeString", "FAILED_ACF_PROCESS", e);

					// RuntimeExceptionをスロー
					Throwable t = e.getCause();
					// Only the ACFException's cause is carried into the RuntimeException. The
					// ACFException itself appears only in the SEVERE log entry written just above.
					RuntimeException re = new RuntimeException("FAILED_ACF_PROCESS", t);
					throw re;
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "decodeString", ret);
		}

		return ret;
	}

	@Override
	public String encodeString(String value) {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "encodeString", new Object[] { value });
		}

		String ret = value;

		// configを取得
		@SuppressWarnings("unchecked")
		ArrayList<String> contentTypesInConfig = (ArrayList<String>)GlobalContext.zget("/request/acf/outbound/contentType");

		// configにCONTENTTYPEが存在すれば、処理をする
		if (null != contentTypesInConfig) {
			// HTTPレスポンスからcontentTypeを取得
			String contentType = (String)GlobalContext.zget(
					"/request/headers/out/Content-Type#0",
					"text/html; charset=utf-8");

			// contentTypeをチェック
			boolean acfRequired = ACFUtil.checkContentType(contentType, contentTypesInConfig);

			// ACFが必要なら
			if (acfRequired) {

				// encodingを取得
				String encoding = ACFUtil.getEncoding(contentType);

				// config（JSONファイル）のパスを取得
				String configFile = (String)GlobalContext.zget("/request/acf/outbound/filterRuleFile");

				// 変換する文字列はvalue
				StringReader reader = new StringReader(value);

				// reader -> writer
				StringWriter sink = new StringWriter();

				try {
					// Active Content処理
					ACFProcessor processor = ACFFactory.getActiveContentProcessor(contentType, configFile);
					boolean processed = processor.process(reader, sink, encoding);

					// 処理が正常にされたら
					if (processed) {
						// 置換する
						ret = sink.toString();
					}
				}

				// ACFException発生
				catch (ACFException e) {

					// ログに記録し
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "encodeString", "FAILED_ACF_PROCESS", e);

					// RuntimeExceptionをスロー
					Throwable t = e.getCause();
					RuntimeException re = new RuntimeException("FAILED_ACF_PROCESS", t);
					throw re;
				}
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "encodeString", ret);
		}

		return ret;
	}
}
