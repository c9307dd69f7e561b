/*
 * Looks up Dubbo providers and service methods through ProviderService for a Swing panel, and
 * shows an error dialog when a lookup fails. getInterfaces returns the provider list for a
 * registry address, protocol, group and path. getMethods reads the first URL registered for a
 * service name and returns its protocol prefix and its methods parameter. Both log any Exception
 * or Error and return null when the lookup fails before a result is built.
 */
package com.evtera.ext.ui;

import com.pridevik.MyLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.dubbo.common.URL;

public class GetDubboInterfaces {
	private static final MyLogger log = MyLogger.getLogger( GetDubboInterfaces.class );
	
	public static List<String> getInterfaces( JPanel cp, String path, String addr, String protocol, String group ) {
		List<String> servs = null;
		try {
			ProviderService srv = ProviderService.get( addr );
			servs = srv.getProviders( protocol, addr, group, path );
			// A missing or empty list is reported with only the path as the message, and yields
			// null rather than the empty list.
			if ( servs == null || servs.size() == 0 ) {
				JOptionPane.showMessageDialog( cp, path, "error", JOptionPane.ERROR_MESSAGE );
				return null;
			}
		} catch( Exception ee ) {
			log.error( "", ee );
			JOptionPane.showMessageDialog( cp, path +"\n" + ee.getMessage(), "error", JOptionPane.ERROR_MESSAGE );
		} catch( Error ee ) {
			log.error( "", ee );
			JOptionPane.showMessageDialog( cp, path +"\n" + ee.getMessage(), "error", JOptionPane.ERROR_MESSAGE );
		}
		return servs;
	}

	public static List<String> getMethods( JPanel mainPanel, String name, String add, String addr ) {
		List<String> dm = null;
		URL newUrl = null;
		try {
			ProviderService srv = ProviderService.get( addr );
			Map<String, URL> urls = srv.findByService( name );
			if ( urls == null || urls.isEmpty() )
				return dm;

			List<URL> values = new ArrayList<URL>( urls.values() );
			// Only the first map value is read, so the map's iteration order decides which
			// provider URL is used.
			newUrl = values.get( 0 );
			String p = newUrl.getProtocol() + "://";
			String methods = newUrl.getParameter( "methods" );
			dm = new ArrayList<String>();
			dm.add( p );
			dm.add( methods ); 
		} catch( Exception ee ) {
			log.error( "", ee );
			JOptionPane.showMessageDialog(mainPanel, add +"\n" + ee.getMessage(), "error", JOptionPane.ERROR_MESSAGE );
		} catch( Error ee ) {
			log.error( "", ee );
			JOptionPane.showMessageDialog(mainPanel, add +"\n" + ee.getMessage(), "error", JOptionPane.ERROR_MESSAGE );
		}
		return dm;
	}
}
