/*
 * Builds a tab panel that runs a numbered list of SELECT statements read from tab properties and
 * stacks one result view per statement. The constructor reads entries `TABn.SQL1`, `TABn.SQL2`, …
 * into `SqlList`, substituting the identifier for the wildcard. `CheckSql` starts `run` on a
 * worker thread, which queries each entry's data source and builds a table, a field/value table or
 * a text area. It chains the views through nested vertical `JSplitPane`s and sizes them. `OnSize`
 * later gives every pane an equal share when the panel is resized, reading `TablePane` under the
 * entry's lock.
 */
package ValdeTo;

import SqlSet.ISqlSet;
import SqlSet.InfoBox;
import SqlSet.SetBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

public class CSqlPanel extends JPanel implements Runnable
{
	private CMainFrame   MainFrame;
	private ISqlSet      SqlSet ;
	/**
	 * Holds `CSqlEntry` objects in property order, so list index `idx` corresponds to key suffix
	 * `SQL(idx+1)`.
	 */
	private ArrayList    SqlList;
	private Properties   TabProps;
	/**
	 * Looked up by lowercased field name, and each value is cast to `CObjectBox` when the data
	 * source is `TypeInfo`.
	 */
	private Hashtable    TypTable;
	private Dimension    PreSize;
	private Dimension    MinSize;
	private Thread       SqlExec     = null;
	/**
	 * Set only when every entry produced a result set, so `CheckSql` keeps retrying until then.
	 */
	private boolean      SqlComplete = false;
	private int          TabIndex;

	public  final int    DividerSize   =  8;
	protected final String TypeInfo    = "TypeInfo";



	/**
	 * Eintrag für Tabellenpanel.
	 */
	class CSqlEntry
	{
		/**
		 * Becomes "" when the statement does not start with "SELECT ".
		 */
		String     SqlStr     = null;
		String     DataSource = "StdConnect";
		JScrollPane TablePane = null;
		/**
		 * 0 shows a text area, 1 a plain result table, and 2 a two-column field-name/value table.
		 */
		int        Grid       = 1;
		int        Records    = -1;
		/**
		 * A fraction in (0,1] of the remaining height given to this pane; 0 means no proportional
		 * share.
		 */
		double     Split      = 0f;
	}



	public CSqlPanel
	(
		CMainFrame M,
		int tabindex,
		Properties TabProps,
		Object Ident,
		Hashtable TypTable
	)
	{
		super();

		TabIndex     = tabindex;
		this.TabProps= TabProps;
		this.TypTable= TypTable;

		SqlSet       = M.GetMainInterface();
		MainFrame    = M;

		try
		{
			String Tab = "TAB" + String.valueOf( TabIndex );
			String Prop;
			String SqlType = "SQL";
			int    idx;


			MinSize = new Dimension( 64, 39 );
			SqlList = new ArrayList();
			// Reads `SQL1`, `SQL2`, … until the first missing key, so a gap in numbering ends the
			// list.
			for ( idx = 1; ; idx++ )
			{
				String Sql = Tab + "." + SqlType + String.valueOf( idx );

				if ( ( Prop = TabProps.getProperty( Sql ) ) == null ) break;	// Eintragsende

				String id = CMainExtension.ApostSql( Ident.toString() ); // Quotierung der '...'

				// Wildcard bestimmen
				String wc;
				if ( ( wc = TabProps.getProperty( Sql + ".Wildcard" ) ) == null )
					wc = "?";

				CSqlEntry SqlEntry = new CSqlEntry();

				// For example, "select * from t where id=?" with `Ident` 42 becomes "select * from
				// t where id=" followed by the quoted form of 42.
				SqlEntry.SqlStr = ReplaceStr(
					Prop,
					wc,
					id
				);

				// Nur "SELECT "-Statements sind zulässig
				if ( !SqlEntry.SqlStr.regionMatches( true, 0, "SELECT ", 0, 7 ) )
				{
					System.out.println( "CSqlPanel Error: valid SQL statements must start with 'select ...'" );
					SqlEntry.SqlStr = "";
				}

				if ( ( Prop = TabProps.getProperty( Sql + ".Datasource" ) ) != null )
					SqlEntry.DataSource = Prop;

				if ( ( Prop = TabProps.getProperty( Sql + ".Grid" ) ) != null )
				{
					// Any value other than "0" or "2" leaves the default of 1.
					if ( Prop.compareTo( "0" ) == 0 )
						SqlEntry.Grid = 0;
					if ( Prop.compareTo( "2" ) == 0 )
						SqlEntry.Grid = 2;
				}

				if ( ( Prop = TabProps.getProperty( Sql + ".Split" ) ) != null )
				{
					try
					{
						double PropVal = Double.parseDouble( Prop );

						// Values outside (0,1] are ignored and keep `Split` at 0.
						if ( PropVal > 0 && PropVal <= 1 )
							SqlEntry.Split = PropVal;
					}
					catch( Exception ex )
					{
						ex.printStackTrace();
					}
				}

				SqlList.add( SqlEntry );
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}


		addComponentListener
		(
			new ComponentAdapter()
			{
				public void componentResized( ComponentEvent e ) { OnSize( e ); }
			}
		);
	}



	/**
	 * Answers a `TypeInfo` pseudo-query without a database by looking up each selected field in
	 * `TypTable` and returning one row of the found objects, with every column typed as VARCHAR.
	 * Fields missing from the table are logged and skipped. If none are found, `Result.Set` stays
	 * null and `run` builds no view. It returns null, which `run` treats as no error.
	 */
	private String QueryTypeInfo
	(
		CSqlEntry  Entry,
		SetBox     Result,
		InfoBox    Header
	)
	{
		// Drops the "SELECT " prefix and appends a comma so the last field is followed by the same
		// separator as the others.
		String Fields = Entry.SqlStr.substring( 7 ) + ',';
		ArrayList NameList  = new ArrayList();
		ArrayList ValueList = new ArrayList();
		IModuleContainer Main = (IModuleContainer) SqlSet;

		for ( int idx = 0; ; idx++ )
		{
			String Field = Main.getTag( idx, Fields, ',' ).trim();

			if ( Field.length() <= 0 ) break;	// Feldende?

			String Alias;
			int aliasIdx;
			// Only an " as " found after position 0 counts as an alias.
			if ( ( aliasIdx = Field.toLowerCase().indexOf( " as " ) ) > 0 )
			{
				// Alias ermitteln
				Alias = Field.substring( aliasIdx + 4 ).trim();
				Field = Field.substring( 0, aliasIdx ).trim();

				// Ist das Alias in '[]' eingeschlossen (VB-Dresche da was ;-))
				// dann weg damit ...
				if ( Alias.length() > 0 && Alias.charAt( 0 ) == '[' && Alias.charAt( Alias.length() -1 ) == ']' )
					Alias = Alias.substring( 1, Alias.length() - 1 );
			}
			else Alias = Field;

			// nun darf das Alias UTF8-decodiert werden
			Alias = MainFrame.Utf8DecodeStr( Alias );

			CObjectBox ObjBox;
			if ( ( ObjBox = (CObjectBox) TypTable.get( Field.toLowerCase() ) ) == null )
			{
				System.out.println( "QueryTypeInfo nonexistent Attribute '" + Field + "'." );
				System.out.println( "TypeTable Fields = " + TypTable );
			}

			else
			{
				NameList.add( Alias );
				ValueList.add( ObjBox );
			}
		}
		// alle Felder in der TypeTable gefunden?
		int len;
		if ( ( len = NameList.size() ) > 0 && len == ValueList.size() )
		{
			Header.Info    = new Object[ 2 ][ len ];
			Header.Type    = new int[ len ];
			Result.Set     = new Object[ 1 ][ len ];

			for ( int m = 0; m < len; m++ )
			{
				Header.Info[ 0 ][ m ] = NameList.get( m );
				Header.Info[ 1 ][ m ] = "VARCHAR";
				Header.Type[ m ] = Types.VARCHAR;

				Result.Set[ 0 ][ m ] = ValueList.get( m );
			}
		}

		return( null );
	}


	public void run()
	{
		// The panel's cursor is restored once all entries are processed.
		Cursor OrgCurser = getCursor();

		setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
		removeAll();

		if ( SqlList != null )
		{
			int Height  = 0;
			int len;
			int Checked = 0;
			JSplitPane PrevSplit = null;


			// warten, bis das Panel eine Größe hat
			for ( int idx = 0; idx < 16; idx++ )
			{
				if ( getWidth() <= 0 || getHeight() <= 0 )
				{
					try
					{
						Thread.sleep( 100 );
					}
					catch( Throwable e ) {}
				}
			}


			CUIScaler UIScaler = MainFrame.GetUIScaler();

			// 1. Bestimmung der Hoehe

			Dimension PanelSize = getSize();

			PreSize = GetPaneSize( len = SqlList.size(), PanelSize );
			// Subtracts the same `len + 4` allowance as `GetPaneSize`. Each pane then consumes
			// part of this budget.
			Height = PanelSize.height - ( len + 4 );


			for ( int idx = 0; idx < len; idx++ )
			{
				try
				{
					CSqlEntry Entry;

					// freilassen für Dubletten
					if ( ( Entry = (CSqlEntry) SqlList.get( idx ) ) != null )
					{
						SetBox Result = new SetBox();
						InfoBox Header = new InfoBox();
						String Error;

						int DbType = -1;
						// Case-insensitive, so "typeinfo" also bypasses the database.
						if ( Entry.DataSource.compareToIgnoreCase( TypeInfo ) == 0 )
							Error = QueryTypeInfo( Entry, Result, Header );
						else
						{
							DbType = SqlSet.getDatabaseType( Entry.DataSource );

							// bei Datenbanktyp 2 wird das Statement UTF8-decodiert
							String SqlStr = Entry.SqlStr;
							// For type 2 the statement is decoded before sending. For other real
							// databases the column names are decoded after the query. `TypeInfo`
							// keeps `DbType` at -1 and gets neither.
							if ( DbType == 2 )
								SqlStr = MainFrame.Utf8DecodeStr( Entry.SqlStr );

							Error = SqlSet.sqlSelect( Entry.DataSource, SqlStr, Result, Header );
						}

						if ( Error != null )
						{
							synchronized( System.err )
							{
								System.err.println( "CSqlPanel DSN=" + Entry.DataSource + " Sql=" + Entry.SqlStr );
								System.err.println( "CSqlPanel Error=" + Error );
							}
						}
						else if ( Result.Set != null )
						{
							// Basierend auf der entsprechenden Datenbank muss u.U. noch ein UTF8-Decoding erfolgen
							if ( DbType != -1 && DbType != 2 )
							{
								for ( int h = 0; h < Header.Info[ 0 ].length; h++ )
									Header.Info[ 0 ][ h ] = MainFrame.Utf8DecodeStr( Header.Info[ 0 ][ h ].toString() );
							}


							DefaultTableModel Model;

							if ( Entry.Grid < 2 )
								Model = new DefaultTableModel( Result.Set, Header.Info[ 0 ] );
							else
							{
								// Grid 2 needs one row per field per record plus a blank separator
								// row between records. For 3 fields and 2 records, recs = 3 +
								// 1*(3+1) = 7: rows 0–2 hold record 1, row 3 stays empty, rows 4–6
								// hold record 2.
								int recs = Header.Info[ 0 ].length;

								if ( Result.Set.length > 1 )
									recs += ( Result.Set.length - 1 ) * ( recs + 1 );


								Object ModInfo[][] = new Object[ recs ][ 2 ];

								// Kennzeichnung der Feldnamen
								for ( int h = 0; h < Header.Info[ 0 ].length; h++ )
									ModInfo[ h ][ 0 ] = Header.Info[ 0 ][ h ];


								if ( Result.Set.length > 0 )
								{
									for ( int h = 0; h < Header.Info[ 0 ].length; h++ )
										ModInfo[ h ][ 1 ] = MainFrame.GermanType( Result.Set[ 0 ][ h ] );


									int m = Header.Info[ 0 ].length;

									// Übertragung aller zusätzlichen Datensätze
									for ( int rec = 1; rec < Result.Set.length; rec++ )
									{
										// Skips the separator row before each further record.
										m++;
										for ( int h = 0; h < Header.Info[ 0 ].length; h++, m++ )
										{
											ModInfo[ m ][ 0 ] = Header.Info[ 0 ][ h ];
											ModInfo[ m ][ 1 ] = MainFrame.GermanType( Result.Set[ rec ][ h ] );
										}
									}
								}

								Object[] Head = { "Feldname", "Inhalt" };
								Model = new DefaultTableModel( ModInfo, Head );
							}

							Component View;
							if ( Entry.Grid > 0 )
							{
								CTableView TableView = new CTableView( Model );
								TableView.SetSortable( false );

								// für evtl. Urls ...
								TableView.addMouseListener
								(
									new MouseAdapter()
									{
										public void mousePressed( MouseEvent me )
										{
											Point Pt       = me.getPoint();
											JTable Table   = (JTable) me.getSource();
											int Row        = Table.rowAtPoint( Pt );
											int Col        = Table.columnAtPoint( Pt );

											Object Cell = Table.getValueAt( Row, Col );
											String Text;

											// Opens a link only for a `CObjectBox` cell whose
											// instance is a non-empty string that `IsUrl` accepts.
											if ( Cell instanceof CObjectBox && ((CObjectBox) Cell).Instance instanceof String && ( Text = (String) ((CObjectBox) Cell).Instance ).length() > 0 && MainFrame.MainExtension.IsUrl( Text ) )
												MainFrame.ShowUrl( Text );
										}
									}
								);


								UIScaler.ScaleRowHeight( TableView );

								View = TableView;

								// Spaltenbreiten anpassen
								String Prop;
								// Column widths come from keys like `TAB1.SQL2.Coln3` and are
								// scaled by the UI scaler.
								String Key = "TAB" + String.valueOf( TabIndex ) + ".SQL" + String.valueOf( idx + 1 );
								int cnt = TableView.getColumnCount();

								for ( int h = 0; h < cnt; h++ )
								{
									if ( ( Prop = TabProps.getProperty( Key + ".Coln" + String.valueOf( h + 1 ) ) ) != null )
									{
										try
										{
											TableView.SetColumnInfo( h, null, UIScaler.ScaleInt( Integer.parseInt( Prop ) ) );
										}
										catch( Exception ex )
										{
											ex.printStackTrace();
										}
									}
								}
							}
							else
							{
								JTextArea TextArea = new JTextArea();

								TextArea.setWrapStyleWord( true );
								TextArea.setLineWrap( true );
								TextArea.setEditable( false );
								TextArea.setBackground( Color.white );

								View     = TextArea;
								// Grid 0 shows only the first column: its header becomes the
								// border title and its first value the text.
								String Text =  Header.Info[ 0 ][ 0 ] == null ? null : Header.Info[ 0 ][ 0 ].toString();

								if ( Text != null && Text.length() > 0 )
									TextArea.setBorder( BorderFactory.createTitledBorder( Text ) );

								if ( Result.Set.length > 0 && Result.Set[ 0 ][ 0 ] != null )
									TextArea.setText( Result.Set[ 0 ][ 0 ].toString() );
							}
							JScrollPane TablePane = new JScrollPane( View );

							TablePane.setPreferredSize( PreSize );

							// Every entry but the last gets its own split pane, nested as the
							// bottom of the previous one. For three entries: split1(top pane1,
							// bottom split2(top pane2, bottom pane3)).
							if ( idx < len - 1 )
							{
								JSplitPane InfoPane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, false );

								InfoPane.setDividerSize( DividerSize );
								InfoPane.setBorder( null );
								InfoPane.setTopComponent( TablePane );

								if ( PrevSplit != null ) PrevSplit.setBottomComponent( InfoPane );
								else add( InfoPane );
								PrevSplit = InfoPane;
							}
							else
							{
								if ( PrevSplit != null ) PrevSplit.setBottomComponent( TablePane );
								else add( TablePane );
							}

							// Written under the lock that OnSize takes to read it.
							synchronized( Entry )
							{
								Entry.TablePane = TablePane;
							}
							// Entries that fail or return no set keep `Records` at -1 and
							// `TablePane` at null.
							Entry.Records   = Result.Set.length;



							Dimension min  = TablePane.getPreferredSize();
							Container Parent = TablePane.getParent();



							// Höhenberechnung (Berücksichtigung der Splitter)
							if ( Parent instanceof JSplitPane && Entry.Split > 0 )
							{
								// For example, with `Height` 293 and `Split` 0.5, this pane gets
								// (293-8)*0.5 = 142, and 143 remains for the following panes.
								min.height = (int) ( ( Height - DividerSize ) * Entry.Split );
								Height -= min.height + DividerSize;
							}
							else
							{
								if ( idx == len - 1 )  // letztes Panel nimmt den Rest auf
									min.height = Height;
								Height -= min.height;
							}


							// Fixing minimum and maximum to the computed size forces the initial
							// layout to honour these heights.
							TablePane.setPreferredSize( min );
							TablePane.setMinimumSize( min );
							TablePane.setMaximumSize( min );

							if ( Result.Set.length >= 0 )
								Checked++;
						}
					}
				}
				catch( Throwable ex )
				{
					ex.printStackTrace();
				}
			}
			revalidate();


			// After 32 ms, on the event thread, the fixed limits are relaxed to `MinSize` and no
			// maximum, so the user can drag the dividers afterwards.
			Timer Release = new Timer( 32, null );
			Release.setRepeats( false );
			Release.addActionListener
			(
				new ActionListener()
				{
					public void actionPerformed( ActionEvent e )
					{
						int len = SqlList.size();

						for ( int idx = 0; idx < len; idx++ )
						{
							CSqlEntry Entry;

							if ( ( Entry = (CSqlEntry) SqlList.get( idx ) ) != null && Entry.TablePane != null )
							{
								Entry.TablePane.setMinimumSize( MinSize );
								Entry.TablePane.setMaximumSize( null );
							}
						}
					}

				}
			);
			Release.start();


			// war jede Abfrage gueltig?
			if ( len == Checked )
				SqlComplete = true;
		}
		setCursor(OrgCurser);

		// Clearing the reference lets a later `CheckSql` start a new run if not every query
		// succeeded.
		SqlExec = null;
	}



	/**
	 * Synchronized so two callers cannot both start a worker thread. It does nothing while a run
	 * is active or after a complete run.
	 */
	public synchronized void CheckSql()
	{
		if ( !SqlComplete && SqlExec == null )
		{
			SqlExec = new Thread( this );
			SqlExec.start();
		}
	}



	/**
	 * Replaces every occurrence of `Pattern` with `Subst`. Searching resumes after the inserted
	 * text, so a substitute that contains the pattern is not replaced again. For example, "a=? or
	 * b=?" with "?"→"'x'" gives "a='x' or b='x'".
	 */
	protected String ReplaceStr( String Content, String Pattern, String Subst )
	{
		int idx;

		// erst gar nicht ersetzen
		if ( ( idx = Content.indexOf( Pattern ) ) < 0 ) return( Content );

		int len  = Pattern.length();
		StringBuffer StrBuf = new StringBuffer( Content );

		while( idx >= 0 )
		{
			StrBuf.delete( idx, idx + len );
			StrBuf.insert( idx, Subst );

			// hinter der Ersetzung weitersuchen
			idx = StrBuf.indexOf( Pattern, idx + Subst.length() );
		}

		return( StrBuf.toString() );
	}



	/**
	 * Splits the panel height evenly among `count` panes after the `count + 4` allowance and the
	 * dividers, and clamps to `MinSize`. For example, count 3 and size 400x300 gives 300-7 = 293,
	 * minus 2*8 = 277, divided by 3 = 92, so 400x92.
	 */
	protected Dimension GetPaneSize( int count, Dimension size )
	{
		int psw = size.width;
		int psh = size.height - ( count + 4 );

		if ( count > 0 )
		{
			psh -= DividerSize * ( count - 1 );
			psh /= count;
		}

		if ( psw < MinSize.width )
			psw = MinSize.width;
		if ( psh < MinSize.height )
			psh = MinSize.height;

		return( new Dimension( psw, psh ) );
	}



	/**
	 * On resize every built pane gets the same preferred size, replacing the proportional heights
	 * set in `run`.
	 */
	protected void OnSize( ComponentEvent e )
	{
		Component Compo = e.getComponent();

		if ( Compo instanceof CSqlPanel && SqlList != null )
		{
			int len;

			if ( ( len = SqlList.size() ) > 0 )
			{
				Dimension Size  = GetPaneSize( len, getSize() );

				for ( int idx = 0; idx < len; idx++ )
				{
					CSqlEntry Entry;

					if ( ( Entry = (CSqlEntry) SqlList.get( idx ) ) != null )
					{
						synchronized( Entry )
						{
							if ( Entry.TablePane != null )
							{
								Entry.TablePane.setPreferredSize( Size );
								Entry.TablePane.revalidate();
							}
						}
					}
				}

				revalidate();
			}
		}
	}


}
